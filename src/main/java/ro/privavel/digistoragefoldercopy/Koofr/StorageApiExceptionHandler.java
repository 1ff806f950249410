package ro.privavel.digistoragefoldercopy.Koofr;

/**
 * Lets callers plug in recovery for an exception; false leaves the exception unhandled.
 */
public interface StorageApiExceptionHandler {

    /**
     * Handles exception.
     * 
     * @param exception
     *            exception to handle
     * @return <code>true</code> if exception was handled, <code>false</code>
     *         otherwise
     * @throws StorageApiException
     *             on errors
     */
    boolean handle(Exception exception) throws StorageApiException;

}
