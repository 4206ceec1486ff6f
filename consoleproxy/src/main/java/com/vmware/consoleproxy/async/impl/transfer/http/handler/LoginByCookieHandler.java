package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.ABaseInitialServerTransfer;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.net.InetSocketAddress;

/**
 * Resumes a session by its augmented session cookie. As cookie handler it parses the cookie and
 * keeps the result, returning the cookie unchanged (the relay parses it again and forwards the real
 * one); a cookie that cannot be parsed aborts the connection. As request handler (last in the
 * chain) it then connects to the cookie's host on port 443 and sends it the client's request. It
 * stays idle without a cookie, and when the ticket login already started a destination for the
 * same request.
 */
public class LoginByCookieHandler implements IRequestHandler, ICookieHandler {

   private static final Logger log = LoggerHelper.getLogger(LoginByCookieHandler.class.getName());

   private static final int LOGIN_PORT = 443;

   private IProxyConnectionListener _connectionListener;
   private ITicketAugmentation _augService;
   private TicketDesc _cookieDesc;

   public void init(IProxyConnectionListener connectionListener) {
      _connectionListener = connectionListener;
   }

   public void setAugService(ITicketAugmentation augService) {
      _augService = augService;
   }

   @Override
   public String handleCookie(String cookie) {
      log.debug("Logging in via a COOKIE");
      try {
         _cookieDesc = _augService.parseAugmentedTicket(cookie);
      } catch (AugmentationException e) {
         log.warn(e, "Cannot parse the cookie");
         _cookieDesc = null;
         _connectionListener.abortConnection();
      }
      return cookie;
   }

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      TicketDesc desc = _cookieDesc;
      _cookieDesc = null;
      if (desc == null || desc.getHost() == null) {
         return true;
      }
      if (isDestinationStarted()) {
         log.debug("The request already started a destination connection");
         return true;
      }
      byte[] request = httpContext.getRequestAsBytes(desc.getHost());
      InetSocketAddress addr = new InetSocketAddress(desc.getHost(), LOGIN_PORT);
      _connectionListener.startDestinationConnection(addr, request, desc.getPayload());
      return false;
   }

   private boolean isDestinationStarted() {
      return _connectionListener instanceof ABaseInitialServerTransfer
               && ((ABaseInitialServerTransfer) _connectionListener).getProxyCtx()
                        .getDestinationChannelContext() != null;
   }
}
