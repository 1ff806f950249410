/*
 * Jackson fills these fields from the "/v1/me" response, which DefaultClientFactory fetches once
 * to check the credentials before returning a client.
 */
package ro.privavel.digistoragefoldercopy.Koofr.resources;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The signed-in user.
 */
public class UserInfo extends JsonBase {

    @JsonProperty
    private String id;
    @JsonProperty
    private String firstName;
    @JsonProperty
    private String lastName;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

}
