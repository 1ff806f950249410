// Stand-in for Restlet's Response: the attributes (headers) and entity of one HTTP call.
package org.restlet;

import java.util.HashMap;
import java.util.Map;

import org.restlet.representation.Representation;

public class Response {

    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final Representation entity;

    public Response(Representation entity) {
        this.entity = entity;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Representation getEntity() {
        return entity;
    }

}
