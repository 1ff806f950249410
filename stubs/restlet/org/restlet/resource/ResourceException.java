// Stand-in for Restlet's ResourceException: a failed call, carrying its status.
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Status status;

    public ResourceException(Status status) {
        super(status.toString());
        this.status = status;
    }

    public ResourceException(Status status, Throwable cause) {
        super(status.toString(), cause);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

}
