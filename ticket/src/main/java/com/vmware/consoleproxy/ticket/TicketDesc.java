/*
 * Concrete ticket descriptor whose ticket text, host and payload are passed unchanged to the base.
 */
package com.vmware.consoleproxy.ticket;

import com.vmware.consoleproxy.ticket.base.BaseTicketDesc;

public class TicketDesc extends BaseTicketDesc {

   public TicketDesc(String ticket, String host, TicketPayload payload) {
      super(ticket, host, payload);
   }

}
