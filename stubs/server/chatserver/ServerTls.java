/*
 * Part of the chat server stand-in (the chat server cannot be had here): its TLS. The code fixes
 * wss:// for the realtime connection, so the server serves TLS with a certificate for localhost
 * made when the first server of this JVM starts (kept in a system property so every test sandbox
 * of the JVM shares it), and the JVM trusts it through its trust settings (javax.net.ssl.trustStore).
 */
package chatserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class ServerTls {
    private static final String PROPERTY = "chatserver.certificate";
    private static HandshakeCertificates certificates;

    private ServerTls() {
    }

    /** For MockWebServer.useHttps: the localhost certificate, which the JVM trusts. */
    public static synchronized SSLSocketFactory serverSocketFactory() throws Exception {
        if (certificates == null) {
            HeldCertificate held;
            String pem = System.getProperty(PROPERTY);
            if (pem == null) {
                held = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
                trust(held);
                System.setProperty(PROPERTY, held.certificatePem() + held.privateKeyPkcs8Pem());
            } else {
                held = HeldCertificate.decode(pem);
            }
            certificates = new HandshakeCertificates.Builder().heldCertificate(held).build();
        }
        return certificates.sslSocketFactory();
    }

    private static void trust(HeldCertificate held) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("chatserver", held.certificate());
        File file = File.createTempFile("chatserver-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "chatserver".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "chatserver");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
