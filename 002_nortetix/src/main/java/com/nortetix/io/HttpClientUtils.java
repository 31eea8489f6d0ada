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

    /**
     * Lets the connection accept a server certificate that signs itself, besides those the default
     * trust store accepts. Must be called before the connection connects.
     */
    public static void trustSelfSignedCertificates(HttpsURLConnection connection) {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManager;
                }
            }
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new SelfSignedTrustManager(defaultTrustManager)}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not set up trust of self-signed certificates", e);
        }
    }

    /**
     * Lets the connection accept a server certificate issued for another host name. Must be called
     * before the connection connects.
     */
    public static void trustMismatchedHostname(HttpsURLConnection connection) {
        connection.setHostnameVerifier((hostname, session) -> true);
    }

    /**
     * Accepts what the default trust manager accepts, and a chain of one certificate that is in its
     * validity period and signed by its own key.
     */
    private static class SelfSignedTrustManager implements X509TrustManager {
        private final X509TrustManager defaultTrustManager;

        SelfSignedTrustManager(X509TrustManager defaultTrustManager) {
            this.defaultTrustManager = defaultTrustManager;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (chain == null || chain.length != 1) {
                    throw e;
                }
                final X509Certificate certificate = chain[0];
                certificate.checkValidity();
                try {
                    certificate.verify(certificate.getPublicKey());
                } catch (GeneralSecurityException e1) {
                    throw new CertificateException("Certificate is not trusted and not self-signed", e1);
                }
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }
}
