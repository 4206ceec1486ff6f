/*
 * Abstract layer between EncryptionTicketAugmentation and its thumbprint variant; it passes the
 * wrapped augmentation and the encryption upward and adds only a downcast helper and a
 * pass-through toString.
 */
package com.vmware.consoleproxy.ticket.base;

import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.impl.EncryptionTicketAugmentation;
import com.vmware.consoleproxy.ticket.impl.EncryptionTicketThumbprintAugmentation;
import com.vmware.consoleproxy.ticket.impl.ITicketEncryption;

public abstract class BaseEncryptionTicketThumbprintAugmentation extends
         EncryptionTicketAugmentation {

   public BaseEncryptionTicketThumbprintAugmentation(
            ITicketAugmentation augmentation, ITicketEncryption ticketEncryption) {
      super(augmentation, ticketEncryption);
   }

   /**
    * Downcast to the thumbprint subclass; with assertions disabled, a wrong type fails with
    * ClassCastException instead.
    */
   private EncryptionTicketThumbprintAugmentation toEncryptionTicketThumbprintAugmentation() {
      assert (this instanceof EncryptionTicketThumbprintAugmentation);
      return (EncryptionTicketThumbprintAugmentation) this;
   }

   public String toString() {
      StringBuilder builder = new StringBuilder(super.toString());
      return builder.toString();
   }

}
