// Stand-in for Restlet's Representation: the fully read body of a response and its location.
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Representation {

    private final byte[] data;
    private String locationRef;

    public Representation(byte[] data) {
        this.data = data;
    }

    public String getText() {
        return new String(data, StandardCharsets.UTF_8);
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(data);
    }

    public void setLocationRef(String locationRef) {
        this.locationRef = locationRef;
    }

}
