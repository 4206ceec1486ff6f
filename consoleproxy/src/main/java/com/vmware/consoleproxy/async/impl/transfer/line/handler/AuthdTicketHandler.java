package com.vmware.consoleproxy.async.impl.transfer.line.handler;

import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.IMksTicketHandler;
import com.vmware.consoleproxy.async.impl.transfer.line.ILineHandler;
import com.vmware.consoleproxy.async.impl.transfer.line.LineContext;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for web-socket 630 Ticket handling. <br/>
 * The 630 Ticket line is modified accordingly.
 * 
 */
public class AuthdTicketHandler implements ILineHandler {
   static final Logger log = LoggerHelper.getLogger(AuthdTicketHandler.class.getName());
   private static final String SEP = ","; //$NON-NLS-1$
   private static final String TICKET = "630 Ticket"; //$NON-NLS-1$
   /**
    * The greedy " *" takes the spaces after "630 Ticket", so group 1 starts at the first non-space
    * character. MULTILINE lets the line appear anywhere in the text.
    */
   private Pattern TICKET_PATTERN = Pattern.compile("^630 Ticket *(.*) *$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

   private IMksTicketHandler _handler;
   private ProxyContext _proxyContext;

   public AuthdTicketHandler(IMksTicketHandler handler, ProxyContext proxyContext) {
      _handler = handler;
      _proxyContext = proxyContext;
   }

   /**
    * Handles the TICKET. <br/>
    * The ticket and host are replaced by the ones returned from the {@link IMksTicketHandler}; the
    * port is kept.<br/>
    * 
    */
   @Override
   public boolean handleRequest(LineContext lineCtx, MatchContext matchCtx, int pos) {
      String line = lineCtx.getLine();
      Matcher matcher = getPattern().matcher(line);
      if (matcher.find()) {
         String strTicket = matcher.group(1);
         String newTicket = handleTicket(strTicket);
         String response = generateResponse(newTicket);
         // The whole line is replaced, so spacing and letter case are normalised even when the
         // ticket is passed through unchanged; e.g. "630 ticket   x" becomes "630 Ticket x".
         lineCtx.setLine(response);
      }
      return true;
   }

   /**
    * Generates the ticket line from the given mks ticket.<br/>
    * 
    * @param strTicket
    *           - the mks ticket
    * @return the ticket line
    */
   private String generateResponse(String strTicket) {
      return TICKET + " " + strTicket;
   }

   /**
    * Gets the new (and overriding) MKSTICKET from the {@link IMksTicketHandler}. If the original
    * ticket cannot be parsed it is returned unchanged.
    * 
    * @param strTicket
    *           - the original ticket
    * @return the new ticket
    */
   private String handleTicket(String strTicket) {
      String[] ticketParts = strTicket.split(SEP);
      // Exactly three comma-separated parts (ticket, host, port) are required. String.split drops
      // trailing empty parts, so "t,h," yields two parts and is returned as it is.
      if (ticketParts.length != 3) {
         log.debug("Cannot parse MKS ticket, unexpected number of parts: " + ticketParts.length);
         return strTicket;
      }
      String ticket = ticketParts[0];
      String host = ticketParts[1];
      String port = ticketParts[2];
      TicketPayload ticketPayload = _proxyContext.getTicketPayload();
      TicketDesc desc = new TicketDesc(ticket, host, ticketPayload);
      TicketDesc newDesc = _handler.handleMksTicket(desc);
      // Only ticket and host come from the handler; the original port text is reattached, e.g.
      // "t1,h1,p1" becomes "<new ticket>,<new host>,p1".
      return newDesc.getTicket() + SEP + newDesc.getHost() + SEP + port;
   }

   private Pattern getPattern() {
      return TICKET_PATTERN;
   }
}
