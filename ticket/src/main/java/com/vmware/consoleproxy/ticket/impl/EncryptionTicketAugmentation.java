package com.vmware.consoleproxy.ticket.impl;

import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.base.BaseEncryptionTicketAugmentation;

/**
 * Augmentation which encrypts and decrypts the ticket. It uses another
 * {@code Augmentation} to convert a {@code TicketDesc} to a {@code String} and
 * vice versa. Class is thread-safe when wrapped augmentation and
 * {@code TicketEncryptionService} are thread-safe.
 */
public abstract class EncryptionTicketAugmentation
        extends BaseEncryptionTicketAugmentation implements ITicketAugmentation {
    public EncryptionTicketAugmentation(ITicketAugmentation simpleAugmentation,
            ITicketEncryption encryption) {
        super(simpleAugmentation, encryption);
        // The assert runs after the super call and only when assertions are enabled (-ea);
        // otherwise null arguments reach the base class unchecked.
        assert encryption != null && simpleAugmentation != null;
    }
}
