/*
 * Abstract augmentation that wraps another augmentation together with a ticket encryption, leaving
 * augmentTicket, parseAugmentedTicket and getAugmentationPrefix to subclasses. Both collaborators
 * are fixed at construction and exposed through getters, so subclasses can combine them.
 */
package com.vmware.consoleproxy.ticket.base;

import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.consoleproxy.ticket.impl.EncryptionTicketAugmentation;
import com.vmware.consoleproxy.ticket.impl.ITicketEncryption;

public abstract class BaseEncryptionTicketAugmentation implements
         ITicketAugmentation {

   private final ITicketAugmentation _augmentation;

   private final ITicketEncryption _ticketEncryption;

   public BaseEncryptionTicketAugmentation(ITicketAugmentation augmentation,
            ITicketEncryption ticketEncryption) {
      this._augmentation = augmentation;
      this._ticketEncryption = ticketEncryption;
   }

   public ITicketAugmentation getAugmentation() {
      return this._augmentation;
   }

   public ITicketEncryption getTicketEncryption() {
      return this._ticketEncryption;
   }

   @Override
   public abstract String augmentTicket(TicketDesc ticket)
            throws AugmentationException;

   @Override
   public abstract TicketDesc parseAugmentedTicket(String augmentedTicket)
            throws AugmentationException;

   /**
    * Downcast to the concrete subclass; the assert is checked only when assertions are enabled.
    */
   private EncryptionTicketAugmentation toEncryptionTicketAugmentation() {
      assert (this instanceof EncryptionTicketAugmentation);
      return (EncryptionTicketAugmentation) this;
   }

   /**
    * Appends the wrapped augmentation and the encryption after the default object text, each
    * rendered by its own toString.
    */
   public String toString() {
      StringBuilder builder = new StringBuilder(super.toString());
      builder.append(" {");

      builder.append("augmentation: ");
      builder.append(this._augmentation);

      builder.append("ticketEncryption: ");
      builder.append(this._ticketEncryption);

      builder.append("}");

      return builder.toString();
   }

}
