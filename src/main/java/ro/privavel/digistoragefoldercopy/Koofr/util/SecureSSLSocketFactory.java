/*
 * Gives Apache HttpClient an HTTPS socket factory built from the platform's default trust
 * material; the cast picks the single-KeyStore constructor among the parent's overloads.
 */
package ro.privavel.digistoragefoldercopy.Koofr.util;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory that trusts the platform's certificates and checks host names.
 */
public class SecureSSLSocketFactory extends SSLSocketFactory {

    public SecureSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super((KeyStore) null);
    }

}
