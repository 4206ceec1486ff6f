/*
 * Abstract base for symmetric ticket encryption; it declares nothing beyond a downcast helper and
 * a pass-through toString.
 */
package com.vmware.consoleproxy.ticket.base;

import com.vmware.consoleproxy.ticket.impl.ITicketEncryption;
import com.vmware.consoleproxy.ticket.impl.SymmetricTicketEncryption;

public abstract class BaseSymmetricTicketEncryption implements
         ITicketEncryption {

   /**
    * Downcast to the concrete subclass, checked by the assert only when assertions are enabled.
    */
   private SymmetricTicketEncryption toSymmetricTicketEncryption() {
      assert (this instanceof SymmetricTicketEncryption);
      return (SymmetricTicketEncryption) this;
   }

   public String toString() {
      StringBuilder builder = new StringBuilder(super.toString());
      return builder.toString();
   }

}
