package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.XmlRequestContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.w3c.dom.Element;

/**
 * Lets a console client ask an old management server (KL.next FALSE, see
 * {@link com.vmware.consoleproxy.async.impl.transfer.VersionHttpTransfer}) for a console ticket: an
 * old server knows AcquireMksTicket only, so an AcquireTicket request of ticket type "mks" becomes
 * AcquireMksTicket on the same VM (ticketType dropped) and the proxy context is marked, so that
 * {@link TranslateAcquireTicketResponseHandler} renames the answer back. Other requests, other
 * ticket types and newer or unknown servers are left alone.
 */
public class TranslateAcquireTicketHandler implements IRequestHandler {
   private static final Logger log = LoggerHelper.getLogger(TranslateAcquireTicketHandler.class.getName());

   static final String ACQUIRE_TICKET = "AcquireTicket";
   static final String ACQUIRE_MKS_TICKET = "AcquireMksTicket";
   private static final String TICKET_TYPE = "ticketType";
   private static final String MKS = "mks";

   private final ProxyContext _proxyContext;

   public TranslateAcquireTicketHandler(ProxyContext proxyContext) {
      _proxyContext = proxyContext;
   }

   @Override
   public boolean handleRequest(HttpContext httpCtx, MatchContext matchCtx, int pos) {
      if (!Boolean.FALSE.equals(_proxyContext.getVimKLNextVersion()) || SoapMessageHelper.isResponse(httpCtx)) {
         return true;
      }
      if (!SoapMessageHelper.bodyContains(httpCtx, ACQUIRE_TICKET)) {
         return true;
      }
      XmlRequestContext xmlCtx = new XmlRequestContext(httpCtx);
      Element operation = SoapMessageHelper.getOperation(xmlCtx);
      if (operation == null || !ACQUIRE_TICKET.equals(operation.getLocalName())) {
         return true;
      }
      Element ticketType = SoapMessageHelper.getChild(operation, TICKET_TYPE);
      if (ticketType == null || !MKS.equals(SoapMessageHelper.getText(ticketType))) {
         return true;
      }
      operation.removeChild(ticketType);
      SoapMessageHelper.rename(operation, ACQUIRE_MKS_TICKET);
      xmlCtx.updateXmlContents(operation.getOwnerDocument());
      _proxyContext.setTicketTranslationPending(true);
      log.debug("Translated {0} to {1} for server version {2}", ACQUIRE_TICKET, ACQUIRE_MKS_TICKET,
               _proxyContext.getVimVersion());
      return true;
   }
}
