/*
 * Turns a ticket received through notifyTicket into a login request sent to the ticket's host.
 * notifyTicket parses the ticket with the augmentation service and stores the result. The next
 * handleRequest call builds the request from message templates and asks the connection listener to
 * connect to that host on port 443. It then clears the stored ticket, so each parsed ticket is
 * used once. init and setAugService must be called before notifyTicket, which dereferences both.
 */
package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.ITicketListener;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.Messages;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.net.InetSocketAddress;

public class LoginByTicketHandler implements IRequestHandler,
                                             ITicketListener
{
   static final Logger log = LoggerHelper
         .getLogger(LoginByTicketHandler.class.getName());

   private static final String TEMPLATE_TICKET = "{ticket}";
   private static final String SEP = "\r\n";

   private static final String PROXY_REQUEST_LOGIN_3_1 =
      Messages.getString("PROXY_REQUEST_LOGIN_3_1"); //$NON-NLS-1$
   private static final String PROXY_REQUEST_LOGIN_3_2 =
      Messages.getString("PROXY_REQUEST_LOGIN_3_2"); //$NON-NLS-1$

   private IProxyConnectionListener _connectionListener;
   /**
    * Pending login set by notifyTicket; it is cleared after use or after a parse failure, and null
    * means no login is pending.
    */
   private TicketDesc               _ticketDesc = null;

   private ITicketAugmentation _augService;

   public IProxyConnectionListener getConnectionListener()
   {
      return _connectionListener;
   }

   public void init(final IProxyConnectionListener connectionListener)
   {
      _connectionListener = connectionListener;
   }

   public ITicketAugmentation getAugService()
   {
      return _augService;
   }

   public void setAugService(final ITicketAugmentation augService)
   {
      _augService = augService;
   }

   public void notifyTicket(final String ticket)
   {
      log.debug("Logging in via a TICKET");
      try
      {
         _ticketDesc = _augService.parseAugmentedTicket(ticket);
      }
      catch (AugmentationException e)
      {
         log.warn(e, "Cannot parse the ticket");
         _ticketDesc = null; 
         // A ticket that cannot be parsed aborts the whole proxy connection instead of waiting for
         // another ticket.
         _connectionListener.abortConnection();
      }
   }

   public boolean handleRequest(final HttpContext httpCtx,
                                final MatchContext matchCtx,
                                final int pos)
   {
      // Without a pending ticket that has a host, nothing happens. The method returns false in
      // every case, so later handlers still run.
      if (_ticketDesc != null && _ticketDesc.getHost() != null)
      {
         final byte[] request = buildTicketRequest(_ticketDesc.getTicket());
         final InetSocketAddress addr =
                new InetSocketAddress(_ticketDesc.getHost(), 443);
         _connectionListener.startDestinationConnection(addr, request,
                 _ticketDesc.getPayload());
         _ticketDesc = null;
      }
      return false;
   }

   private byte[] buildTicketRequest(final String ticket)
   {
      assert ticket != null;
      // Every {ticket} placeholder in the body template is replaced. The first template is then
      // followed by the body's character count and a blank line; a 40-character body gives
      // template + "40" + CRLF + CRLF + body.
      final String body = PROXY_REQUEST_LOGIN_3_2.replace(TEMPLATE_TICKET, ticket);
      final String msg =
              PROXY_REQUEST_LOGIN_3_1 + body.length() + SEP + SEP + body;
      return msg.getBytes();
   }
}
