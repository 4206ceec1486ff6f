/*
 * Unchecked base for ticket encryption failures; it can wrap a cause or carry a message, and
 * because it is a RuntimeException, no throws clause is needed.
 */
package com.vmware.consoleproxy.ticket.base;

import com.vmware.consoleproxy.ticket.impl.TicketEncryptionException;

public abstract class BaseTicketEncryptionException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public BaseTicketEncryptionException(Throwable cause) {
      super(cause);
   }

   public BaseTicketEncryptionException(String message) {
      super(message);
   }

   public String toString() {
      StringBuilder builder = new StringBuilder(super.toString());
      return builder.toString();
   }

   /**
    * Downcast to the concrete subclass; the assert is checked only when assertions are enabled.
    */
   private TicketEncryptionException toTicketEncryptionException() {
      assert (this instanceof TicketEncryptionException);
      return (TicketEncryptionException) this;
   }

}
