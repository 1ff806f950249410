/*
 * Turns a host name into a StorageApi whose credentials the server has already accepted, so
 * callers never hold an unchecked client.
 */
package ro.privavel.digistoragefoldercopy.Koofr;

public class DefaultClientFactory {

    /**
     * Builds a client for https://host, or for the base URL in the "storage.url" system property
     * when set, and signs in once by fetching the user's info. Wrong credentials throw.
     */
    public static StorageApi create(String host, String username, String password)
            throws StorageApiException {
        String baseUrl = System.getProperty("storage.url");
        if (baseUrl == null || baseUrl.length() == 0) {
            baseUrl = "https://" + host;
        }
        // Strips every trailing slash, so "host//" becomes "host" and appending "/v1/me" gives one
        // slash, not two.
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        StorageApi api = new StorageApi(baseUrl, username, password);
        api.getUserInfo();
        return api;
    }

}
