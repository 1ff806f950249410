/*
 * Debug logging contract taking a tag and a message, optionally with a throwable.
 */
package ro.privavel.digistoragefoldercopy.Koofr.util;

public interface Log {

    void debug(String tag, String message);

    void debug(String tag, String message, Throwable throwable);

}
