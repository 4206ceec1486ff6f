/*
 * Contract for turning a ticket descriptor into an augmented string, parsing such a string back,
 * and naming the prefix the factory uses as its lookup key.
 */
package com.vmware.consoleproxy.ticket.base;

import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.TicketDesc;

public interface BaseITicketAugmentation {

   public String augmentTicket(TicketDesc ticketDesc)
            throws AugmentationException;

   public TicketDesc parseAugmentedTicket(String augmentedTicket)
            throws AugmentationException;

   public String getAugmentationPrefix();

}
