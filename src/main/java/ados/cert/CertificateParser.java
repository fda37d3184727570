/*
 * Turns PEM text into certificates using the platform's X.509 CertificateFactory. parseChain
 * returns each certificate's DER encoding, and parseCertificate returns one certificate object.
 */
package ados.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * Reads X.509 certificates given as PEM text, a chain being several in a row.
 */
public class CertificateParser {

    public static byte[][] parseChain(String chain) throws Exception {
        Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(chain.getBytes()));
        // The array is sized from the collection and filled in the collection's iteration order,
        // so it holds one encoding per certificate.
        byte[][] encoded = new byte[certificates.size()][];
        int i = 0;
        for (Certificate certificate : certificates) {
            encoded[i++] = certificate.getEncoded();
        }
        return encoded;
    }

    /**
     * Reads only the first certificate found in the text.
     */
    public static Certificate parseCertificate(String pem) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes()));
    }
}
