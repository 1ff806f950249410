// Stand-in for Restlet's Response: the status, attributes (headers) and entity of one HTTP call.
package org.restlet;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class Response {

    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final Status status;
    private final Representation entity;

    public Response(Status status, Representation entity) {
        this.status = status;
        this.entity = entity;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Status getStatus() {
        return status;
    }

    public Representation getEntity() {
        return entity;
    }

}
