/*
 * Gives subclasses a toString that renders the object as JSON through one shared Jackson mapper,
 * and falls back to Object.toString when serialization throws.
 */
package ro.privavel.digistoragefoldercopy.Koofr.resources;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonBase {

    private static ObjectMapper mapper = new ObjectMapper();

    @Override
    public String toString() {
        String string;

        try {
            string = mapper.writeValueAsString(this);
        } catch (Exception e) {
            string = super.toString();
        }
        return string;
    }

}
