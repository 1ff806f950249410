/*
 * Checked exception raised by every StorageApi operation; most messages begin with the operation
 * name, and the cause, when given, keeps the underlying error.
 */
package ro.privavel.digistoragefoldercopy.Koofr;

/**
 * Any failure of a storage call: HTTP error status, I/O error, bad response or canceled transfer.
 */
public class StorageApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageApiException(String message) {
        super(message);
    }

    public StorageApiException(String message, Throwable cause) {
        super(message, cause);
    }

}
