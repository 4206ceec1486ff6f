package com.vmware.consoleproxy.ticket.config.impl;

/**
 * Configuration interface for the data needed to create ConsoleProxyTickets
 */
public interface ConsoleProxyTicketConfigurationService {
   /**
    * The maximum allowable clock error (in seconds) allowed when creating a
    * ConsoleProxyTicket
    */
   long getMaxClockErrorInSec();

   /**
    * The maximum valid time (in seconds) for a ticket
    */
   long getMaxValidTimeInSec();
}
