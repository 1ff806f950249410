/*
 * Lazily builds one shared SecureSSLSocketFactory under a class-level lock; if construction
 * throws, the trace is printed, null is returned, and the next call tries again.
 */
package ro.privavel.digistoragefoldercopy.Koofr.util;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class Https {

    private static SSLSocketFactory factory;

    public synchronized static SSLSocketFactory getFactory() {
        if (factory == null) {
            try {
                factory = new SecureSSLSocketFactory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return factory;
    }

}
