/*
 * Extends the Restlet client resource so that each inbound response's first Location header is
 * copied onto the returned representation's location reference. Any exception in that step, such
 * as a missing header series or a null representation, is swallowed and the representation is
 * returned as received.
 */
package ro.privavel.digistoragefoldercopy.Koofr.util;

import org.restlet.Response;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.util.Series;

public class CustomClientResource extends ClientResource {

    public CustomClientResource(final Reference ref) {
        super(ref);
    }

    @Override
    public Representation handleInbound(final Response response) {
        final Representation rep = super.handleInbound(response);
        final Series headers = (Series) response.getAttributes().get(
                "org.restlet.http.headers");
        try {
            final String location = headers.getFirstValue("Location");
            rep.setLocationRef(location);
        } catch (Exception e) {
        }
        return rep;
    }

}
