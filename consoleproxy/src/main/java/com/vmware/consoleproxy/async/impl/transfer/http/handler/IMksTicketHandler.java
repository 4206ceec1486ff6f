package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.ticket.TicketDesc;

/**
 * Implementors get a console ticket (ticket, host, payload) handed out by a server and return the
 * one the client must get in its place.
 */
public interface IMksTicketHandler {
   TicketDesc handleMksTicket(TicketDesc ticketDesc);
}
