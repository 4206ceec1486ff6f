package com.vmware.consoleproxy.ticket.impl;

import com.vmware.consoleproxy.ticket.base.BaseTicketEncryptionException;

/**
 * {@code TicketEncryptionException} is thrown whenever an error encountered
 * during encryption and decryption. It wraps any upstream exceptions for ease
 * of handling and logging.
 * 
 */
public class TicketEncryptionException extends BaseTicketEncryptionException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs ticket encryption exception from another exception.
     * 
     * @param cause
     *            The exception that caused this one to be thrown
     */
    public TicketEncryptionException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs ticket encryption exception with a description.
     * 
     * @param message
     *            The message describing the reason for the exception
     */
    public TicketEncryptionException(String message) {
        // SymmetricTicketEncryption.decrypt uses "Invalid ticket data" for a hash mismatch and
        // "Invalid ticket" for a timestamp outside the accepted window.
        super(message);
    }
}
