/*
 * Jackson fills these private fields through their annotations; modified is a boxed Long, so an
 * absent value stays null, while an absent size reads as 0.
 */
package ro.privavel.digistoragefoldercopy.Koofr.resources;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One entry of a folder listing: type is "dir" or "file", size in bytes, modified in epoch ms.
 */
public class File extends JsonBase {

    @JsonProperty
    private String name;
    @JsonProperty
    private String type;
    @JsonProperty
    private long size;
    @JsonProperty
    private Long modified;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public Long getModified() {
        return modified;
    }

}
