package ro.privavel.digistoragefoldercopy.Koofr.transfer;

/**
 * Listener listening to transfer progress events.
 */
public interface ProgressListener {

    /**
     * Sets total number of bytes to process by this listener.
     * 
     * @param total
     *            total number of bytes
     */
    void setTotal(final long total);

    /**
     * Notifies listener about new number of bytes processed.
     * 
     * @param bytes
     *            number of bytes processed
     */
    void transferred(final long bytes);

    /**
     * Returns <code>true</code> if action should be canceled,
     * <code>false</code> otherwise.
     * 
     * @return <code>true</code> if action should be canceled
     */
    boolean isCanceled();

}
