// Stand-in for Restlet's Reference: a URI string that query parameters can be appended to.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Reference {

    private String uri;

    public Reference(String uri) {
        this.uri = uri;
    }

    public Reference addQueryParameter(String name, String value) {
        try {
            uri += (uri.indexOf('?') < 0 ? "?" : "&") + URLEncoder.encode(name, "UTF-8")
                    + (value == null ? "" : "=" + URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return uri;
    }

}
