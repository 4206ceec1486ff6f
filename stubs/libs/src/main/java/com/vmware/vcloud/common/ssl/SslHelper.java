/* Stand-in for the outside library com.vmware.vcloud.common.ssl (maker's SSL helpers): SslHelper. */
package com.vmware.vcloud.common.ssl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Computes and checks certificate thumbprints. Thumbprints are SHA-256 digests of the DER
 * encoding; a verified thumbprint may also be SHA-1, SHA-384 or SHA-512 (chosen by its length).
 */
public class SslHelper {

    private static final String THUMBPRINT_ALGORITHM = "SHA-256";

    public SslHelper() {
    }

    /**
     * @return the SHA-256 thumbprint of the certificate
     * @throws CertificateException if the certificate cannot be encoded or digested
     */
    public CertificateThumbprint getThumbprint(X509Certificate certificate) throws CertificateException {
        try {
            return new CertificateThumbprint(digest(THUMBPRINT_ALGORITHM, certificate));
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * @return true only if the session has a peer certificate whose digest (by the algorithm
     *         matching the expected length) equals the expected thumbprint
     */
    public boolean verifyPeerThumbprint(CertificateThumbprint expected, SSLSession session) {
        if (expected == null || session == null) {
            return false;
        }
        byte[] expectedDigest = expected.getDigest();
        String algorithm;
        switch (expectedDigest.length) {
        case 20:
            algorithm = "SHA-1";
            break;
        case 32:
            algorithm = "SHA-256";
            break;
        case 48:
            algorithm = "SHA-384";
            break;
        case 64:
            algorithm = "SHA-512";
            break;
        default:
            return false;
        }
        try {
            Certificate[] peer = session.getPeerCertificates();
            if (peer == null || peer.length == 0) {
                return false;
            }
            return MessageDigest.isEqual(expectedDigest, digest(algorithm, peer[0]));
        } catch (SSLPeerUnverifiedException | CertificateEncodingException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    private static byte[] digest(String algorithm, Certificate certificate)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        return MessageDigest.getInstance(algorithm).digest(certificate.getEncoded());
    }
}
