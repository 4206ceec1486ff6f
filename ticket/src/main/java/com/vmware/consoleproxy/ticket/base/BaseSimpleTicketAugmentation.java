/*
 * Abstract augmentation with no collaborators: subclasses supply augmentTicket,
 * parseAugmentedTicket and getAugmentationPrefix, while toString keeps the default object text.
 */
package com.vmware.consoleproxy.ticket.base;

import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;

public abstract class BaseSimpleTicketAugmentation implements
         ITicketAugmentation {

   /**
    * Redeclared as abstract, so each concrete subclass must implement it.
    */
   public abstract String augmentTicket(TicketDesc ticket)
            throws AugmentationException;

   public abstract TicketDesc parseAugmentedTicket(String augmentedTicket)
            throws AugmentationException;

   public String toString() {
      StringBuilder builder = new StringBuilder(super.toString());

      return builder.toString();
   }

}
