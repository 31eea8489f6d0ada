/*
 * Adjusts the TLS checks of a single HttpsURLConnection. One method installs a socket factory
 * whose trust manager falls back to accepting a lone self-signed server certificate; the other
 * replaces the hostname check with one that accepts any name. Both change only the given
 * connection, not the JVM defaults, and must run before it connects.
 */
package com.nortetix.io;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Relaxes the certificate checks of single HTTPS connections, e.g. to reach a local web server.
 */
public class HttpClientUtils {

    /** Besides what the default trust store accepts, accepts one certificate signed by its own key. Call before connecting. */
    public static void trustSelfSignedCertificates(HttpsURLConnection connection) {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store; its first
            // manager is taken as the X509 one that the wrapper below delegates to.
            factory.init((KeyStore) null);
            final X509TrustManager defaults = (X509TrustManager) factory.getTrustManagers()[0];
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaults.checkClientTrusted(chain, authType);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        defaults.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        // Only a chain of exactly one certificate gets the fallback; a null or
                        // longer chain that the defaults refused fails with their original error.
                        if (chain == null || chain.length != 1) {
                            throw e;
                        }
                        // An expired or not yet valid certificate throws here, before its
                        // signature is checked.
                        chain[0].checkValidity();
                        try {
                            // Verifying with the certificate's own public key succeeds only if it
                            // signed itself.
                            chain[0].verify(chain[0].getPublicKey());
                        } catch (GeneralSecurityException e1) {
                            throw new CertificateException("Certificate is not trusted and not self-signed", e1);
                        }
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return defaults.getAcceptedIssuers();
                }
            }}, null);
            // Null key managers and random source above leave those to the platform defaults; only
            // this connection gets the new factory.
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not set up trust of self-signed certificates", e);
        }
    }

    public static void trustMismatchedHostname(HttpsURLConnection connection) {
        connection.setHostnameVerifier((hostname, session) -> true);
    }
}
