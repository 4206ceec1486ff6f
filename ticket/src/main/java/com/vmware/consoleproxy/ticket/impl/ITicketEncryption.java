package com.vmware.consoleproxy.ticket.impl;

import com.vmware.consoleproxy.ticket.base.BaseITicketEncryption;
import com.vmware.ssdc.util.Pair;

/**
 * Interface for encrypting and decrypting tickets.
 * 
 */
public interface ITicketEncryption extends BaseITicketEncryption {
    /**
     * Encrypts data provided by the input string.
     * 
     * @param unencrypted
     *            The ticket to be encrypted
     * @return Encrypted data and computed hash
     * @throws TicketEncryptionException
     *             If error occurred during encryption
     */
    Pair<String, String> encrypt(String unencrypted)
            throws TicketEncryptionException;

    /**
     * Decrypts data provided by the first input string. The hash of the data is
     * validated against {@code hash} parameter.
     * 
     * @param encrypted
     *            The encrypted data
     * @param hash
     *            The hash of the unencrypted data
     * @return The unencrypted string
     * @throws TicketEncryptionException
     *             If error occurred during decryption
     */
    String decrypt(String encrypted, String hash)
            throws TicketEncryptionException;
}
