package com.vmware.consoleproxy.async.impl.transfer;

/**
 * Implementing classes are notified with a ticket received from a client.
 */
public interface ITicketListener {
   /**
    * Receives the ticket as the client sent it.
    */
   void notifyTicket(String ticket);
}
