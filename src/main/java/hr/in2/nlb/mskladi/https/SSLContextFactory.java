package hr.in2.nlb.mskladi.https;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the TLS context of the bank calls: the client certificate and key for mutual TLS, and a
 * trust store holding only the pinned CA certificate, so servers issued by any other CA are refused.
 */
public class SSLContextFactory {

    /**
     * @param clientP12 the PKCS#12 store with the client key and certificate; it is closed here
     * @param password the password of that store and of its key
     * @param caCertificate the CA certificate as PEM text
     */
    public static SSLContext getContext(InputStream clientP12, String password, String caCertificate) throws Exception {
        char[] passwordChars = password.toCharArray();

        KeyStore clientStore = KeyStore.getInstance("PKCS12");
        try {
            clientStore.load(clientP12, passwordChars);
        } finally {
            clientP12.close();
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(clientStore, passwordChars);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate ca = certificateFactory.generateCertificate(
                new ByteArrayInputStream(caCertificate.getBytes(StandardCharsets.US_ASCII)));
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }
}
