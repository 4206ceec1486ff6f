package com.vmware.consoleproxy.ticket.impl;

import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.consoleproxy.ticket.base.BaseEncryptionTicketBareAugmentation;
import com.vmware.ssdc.util.Pair;

/**
 * Augmentation which encrypts and decrypts the ticket. It uses another
 * {@code Augmentation} to convert a {@code TicketDesc} to a {@code String} and
 * vice versa. Class is thread-safe when wrapped augmentation and
 * {@code TicketEncryptionService} are thread-safe.
 */
public final class EncryptionTicketBareAugmentation
        extends BaseEncryptionTicketBareAugmentation {
    public EncryptionTicketBareAugmentation(ITicketAugmentation simpleAugmentation,
            ITicketEncryption encryption) {
        super(simpleAugmentation, encryption);
    }

    @Override
    public String augmentTicket(TicketDesc desc) throws AugmentationException {
        try {
            // Augment ticket
            String unencrypted = getAugmentation().augmentTicket(desc);

            // Encrypt augmented ticket
            Pair<String, String> encryptedPair =
                    getTicketEncryption().encrypt(unencrypted);
            // The first element is the base64 ciphertext and the second is the hash. This format
            // writes the hash before the data, the reverse of the thumbprint format.
            String encryptedString = encryptedPair.getFirst();
            String hash = encryptedPair.getSecond();

            /*
             * Compose the augmented ticket. The new format should be:
             * PREFIX-HASH-ENCRYPTED_TICKET
             */
            StringBuilder sb = new StringBuilder();
            sb.append(getAugmentationPrefix());
            sb.append("-");
            sb.append(hash);
            sb.append("-");
            sb.append(encryptedString);

            return sb.toString();
        } catch (Exception e) {
            // Wrap all upstream exceptions
            throw new AugmentationException(e);
        }
    }

    @Override
    public TicketDesc parseAugmentedTicket(String augmented)
            throws AugmentationException {
        try {
            // Retrieve tags, encrypted ticket and hash
            String[] parts = augmented.split("-");

            // Check for correct format
            if (parts.length != 3) {
                // Base64 data never contains '-', so a well-formed ticket splits into exactly
                // prefix, hash and data. split drops trailing empty strings, so "TE-h-" yields two
                // parts and fails here.
                throw new AugmentationException(
                        "Invalid format of the encrypted augmented ticket");
            }

            String ticketPrefix = parts[0];
            String ticketHash = parts[1];
            String ticketData = parts[2];

            // The prefix is checked before decrypting, so a ticket of another format is rejected
            // without calling the encryption.
            if (!getAugmentationPrefix().equals(ticketPrefix)) {
                throw new AugmentationException(
                        "Unsupported augmented ticket version");
            }
            // Decrypt the ticket data
            String unencryptedData =
                    getTicketEncryption().decrypt(ticketData, ticketHash);

            // Parse the augmented ticket
            return getAugmentation().parseAugmentedTicket(unencryptedData);

        } catch (AugmentationException e) {
            // Rethrown unchanged so that format and prefix errors are not wrapped a second time by
            // the generic handler below.
            throw e;
        } catch (Exception e) {
            // Wrap all upstream exceptions
            throw new AugmentationException(e);
        }
    }

    /**
     * Get the tag that identifies this version of the ticket
     * 
     * @return The augmentation prefix
     */
    @Override
    public String getAugmentationPrefix() {
        return "TE";
    }
}
