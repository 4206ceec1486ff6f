package com.vmware.consoleproxy.ticket.impl;

import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.consoleproxy.ticket.base.BaseEncryptionTicketThumbprintAugmentation;
import com.vmware.ssdc.util.Pair;
import com.vmware.vcloud.common.cell.featureflag.Feature;
import com.vmware.vcloud.common.http.PublicEndpointsDescriptor;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;
import com.vmware.vcloud.common.ssl.SslHelper;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * This augmentation includes the SSL certificate thumbprint into the augmented
 * ticket. It uses another {@code Augmentation} to convert a {@code TicketDesc}
 * to a {@code String} and vice versa. Class is thread-safe when wrapped
 * augmentation and {@code TicketEncryptionService} are thread-safe.
 */
public final class EncryptionTicketThumbprintAugmentation
        extends BaseEncryptionTicketThumbprintAugmentation {

    public static final Logger logger = LoggerHelper
            .getLogger(EncryptionTicketThumbprintAugmentation.class.getName());

    /**
     * lock guards cachedThumbPrint and currentCertificate as a pair, so a reader never sees a
     * thumbprint matched with a different certificate.
     */
    private Object lock = new Object();
    private CertificateThumbprint cachedThumbPrint;
    private X509Certificate currentCertificate;
    private final PublicEndpointsDescriptor publicEndpointsDescriptor;

    public EncryptionTicketThumbprintAugmentation(
            ITicketAugmentation simpleAugmentation,
            ITicketEncryption encryption,
            PublicEndpointsDescriptor publicEndpointsDescriptor)
            throws CertificateException {
        super(simpleAugmentation, encryption);
        this.publicEndpointsDescriptor = publicEndpointsDescriptor;
    }

    /**
     * Returns the thumbprint of the first certificate in the endpoint chain and recomputes it only
     * when that certificate changes. An empty chain or a failed chain lookup throws
     * AugmentationException.
     */
    private CertificateThumbprint getThumbPrint()
            throws AugmentationException {

        try {
            X509Certificate[] chain;
            // The feature flag decides which endpoint's chain tickets are bound to. Issuing and
            // parsing both go through this method, so they always use the same chain.
            if (Feature.CONSOLEPROXY2.isActive()) {
                chain =
                        publicEndpointsDescriptor.getRestApiEndpointCertificateChain();
            } else {
                chain =
                        publicEndpointsDescriptor.getConsoleProxyEndpointCertificateChain();
            }

            if (chain.length == 0) {
                throw new AugmentationException();
            }
            X509Certificate candidateCertificate = chain[0];
            synchronized (lock) {
                if (!candidateCertificate.equals(currentCertificate)) {
                    try {
                        cachedThumbPrint = new SslHelper()
                                .getThumbprint(candidateCertificate);
                        // Assigned only after the thumbprint is computed. A failure keeps the
                        // previous pair, and the next call tries again.
                        currentCertificate = candidateCertificate;
                    } catch (CertificateException e) {
                        throw new AugmentationException(e);
                    }
                }
                return cachedThumbPrint;
            }
        } catch (CertificateException | KeyStoreException | IOException e) {
            logger.warn(e,
                    "Unable to retrieve console proxy endpoint certificate chain");
            throw new AugmentationException(e);
        }
    }

    @Override
    public String augmentTicket(TicketDesc desc) throws AugmentationException {
        try {
            // Augment ticket
            String unencrypted = getAugmentation().augmentTicket(desc);

            // Encrypt augmented ticket
            Pair<String, String> encryptedPair =
                    getTicketEncryption().encrypt(unencrypted);
            String encryptedString = encryptedPair.getFirst();
            String hash = encryptedPair.getSecond();

            /*
             * Compose the augmented ticket. The new format should be:
             * PREFIX-ENCRYPTED_TICKET-HASH--tp-THUMBPRINT--
             * The thumbprint and the tags that surround it guarantee that the
             * thumbprint will be recognized properly because neither base64
             * nor base32 encoding ever returns '-' as part of its alphabet
             */
            StringBuilder sb = new StringBuilder();
            sb.append(getAugmentationPrefix());
            sb.append("-");
            sb.append(encryptedString);
            sb.append("-");
            sb.append(hash);
            sb.append("--tp-");
            // The thumbprint follows the ciphertext in plain form. Parsing compares it with the
            // current certificate before any decryption.
            sb.append(getThumbPrint());
            sb.append("--");

            return sb.toString();
        } catch (Exception e) {
            // Wrap all upstream exceptions
            throw new AugmentationException(e);
        }
    }

    @Override
    public TicketDesc parseAugmentedTicket(String augmented)
            throws AugmentationException {
        // Construct builder for simplifying text parsing
        StringBuilder sb = new StringBuilder(augmented);
        // For "cst-DATA-HASH--tp-TP--" the tokens are cst, DATA, HASH and TP. Each parseToken call
        // removes its token and separator from sb.
        String prefix = parseToken(sb, "-");

        if (!getAugmentationPrefix().equals(prefix)) {
            throw new AugmentationException(
                    "Unsupported augmented ticket version");
        }
        // Parse tags, encrypted ticket and hash
        String encryptedData = parseToken(sb, "-");
        String dataHash = parseToken(sb, "--tp-");

        // If there's no trailing --, read through the rest of the string
        String thumbprintVal = null;
        // If "--" is missing or sits at index 0, the whole remainder is the thumbprint. "TP" and
        // "TP--" therefore yield the same value.
        if (sb.indexOf("--") > 0) {
            thumbprintVal = parseToken(sb, "--");
        } else {
            thumbprintVal = sb.toString();
        }
        CertificateThumbprint thumbprint =
                new CertificateThumbprint(thumbprintVal);

        // Determine our thumbprint, and compare to the one we were given
        if (!getThumbPrint().equals(thumbprint)) {
            logger.error("Tampered ticket thumbprint {0}", thumbprint);
            throw new AugmentationException("Tampered ticket thumbprint");
        }

        try {
            // Decrypt the ticket data
            String decryptedData =
                    getTicketEncryption().decrypt(encryptedData, dataHash);

            // Parse the augmented ticket
            return getAugmentation().parseAugmentedTicket(decryptedData);
        } catch (Exception e) {
            // Wrap all upstream exceptions
            throw new AugmentationException(e);
        }
    }

    // Parse a single token from a given buffer, and remove it (and the
    // trailing separator)
    private String parseToken(StringBuilder sb, String separator)
            throws AugmentationException {
        int separatorIdx = sb.indexOf(separator);
        // A missing separator (-1) and an empty token (0) are both rejected, so no parsed field
        // may be empty.
        if (separatorIdx <= 0) {
            throw new AugmentationException(
                    "Invalid format of the encrypted augmented ticket");
        }
        // Cut up to the separator (exclusive), and then delete through the
        // separator (inclusive)
        String parsed = sb.substring(0, separatorIdx);
        sb.delete(0, parsed.length() + separator.length());
        return parsed;
    }

    /**
     * Get the tag that identifies this version of the ticket
     * 
     * @return The augmentation prefix
     */
    @Override
    public String getAugmentationPrefix() {
        return "cst";
    }
}
