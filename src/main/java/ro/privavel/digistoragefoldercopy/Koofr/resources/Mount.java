/*
 * Jackson fills these private fields from one element of the list getMounts parses; the getters
 * only read them, and an absent number stays 0.
 */
package ro.privavel.digistoragefoldercopy.Koofr.resources;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A storage space; used and total space are in MB.
 */
public class Mount extends JsonBase {

    @JsonProperty
    private String id;
    @JsonProperty
    private String name;
    @JsonProperty
    private long spaceUsed;
    @JsonProperty
    private long spaceTotal;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSpaceUsed() {
        return spaceUsed;
    }

    public long getSpaceTotal() {
        return spaceTotal;
    }

}
