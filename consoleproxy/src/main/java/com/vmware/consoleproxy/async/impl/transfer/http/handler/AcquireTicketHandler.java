package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.XmlRequestContext;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.w3c.dom.Element;

/**
 * Rewrites the console ticket in an AcquireTicket answer, and is the base of
 * {@link AcquireMKSTicketHandler}, which does the same for AcquireMksTicket answers.
 * <p>
 * The answer's returnval holds ticket, host (absent: the host of the destination), port and
 * sslThumbprint. The {@link IMksTicketHandler} gets them with the session payload carrying the
 * host's thumbprint, and its ticket and host replace the original ones (a missing host element is
 * added); port and thumbprint are kept. Requests and other answers pass untouched.
 */
public class AcquireTicketHandler implements IRequestHandler {
   private static final Logger log = LoggerHelper.getLogger(AcquireTicketHandler.class.getName());

   private static final String ACQUIRE_TICKET_RESPONSE = "AcquireTicketResponse";
   private static final String RETURNVAL = "returnval";
   private static final String TICKET = "ticket";
   private static final String HOST = "host";
   private static final String PORT = "port";
   private static final String SSL_THUMBPRINT = "sslThumbprint";

   private final IMksTicketHandler _mksTicketHandler;
   private final ProxyContext _proxyContext;

   public AcquireTicketHandler(IMksTicketHandler mksTicketHandler, ProxyContext proxyContext) {
      _mksTicketHandler = mksTicketHandler;
      _proxyContext = proxyContext;
   }

   /**
    * @return the local name of the answer element this handler rewrites.
    */
   protected String getResponseName() {
      return ACQUIRE_TICKET_RESPONSE;
   }

   @Override
   public boolean handleRequest(HttpContext httpCtx, MatchContext matchCtx, int pos) {
      if (!SoapMessageHelper.isResponse(httpCtx)) {
         return true;
      }
      String responseName = getResponseName();
      // Cheap test first: most answers are not ticket answers and need no parsing.
      if (!SoapMessageHelper.bodyContains(httpCtx, responseName)) {
         return true;
      }
      XmlRequestContext xmlCtx = new XmlRequestContext(httpCtx);
      Element response = SoapMessageHelper.getOperation(xmlCtx);
      if (response == null || !responseName.equals(response.getLocalName())) {
         return true;
      }
      Element returnval = SoapMessageHelper.getChild(response, RETURNVAL);
      Element ticket = SoapMessageHelper.getChild(returnval, TICKET);
      if (ticket == null) {
         log.debug("{0} without a ticket", responseName);
         return true;
      }
      Element host = SoapMessageHelper.getChild(returnval, HOST);
      Element thumbprint = SoapMessageHelper.getChild(returnval, SSL_THUMBPRINT);

      String hostName = (host != null) ? SoapMessageHelper.getText(host) : _proxyContext.getDestinationHostName();
      CertificateThumbprint hostThumbprint =
               (thumbprint != null) ? new CertificateThumbprint(SoapMessageHelper.getText(thumbprint)) : null;
      TicketPayload payload = new TicketPayload(_proxyContext.getTicketPayload(), hostThumbprint);

      TicketDesc newDesc = _mksTicketHandler.handleMksTicket(
               new TicketDesc(SoapMessageHelper.getText(ticket), hostName, payload));

      ticket.setTextContent(newDesc.getTicket());
      if (host == null) {
         // Placed before port (or the thumbprint), where the schema has it.
         String prefix = ticket.getPrefix();
         host = ticket.getOwnerDocument().createElementNS(ticket.getNamespaceURI(),
                  (prefix == null) ? HOST : prefix + ":" + HOST);
         Element next = SoapMessageHelper.getChild(returnval, PORT);
         returnval.insertBefore(host, (next != null) ? next : thumbprint);
      }
      host.setTextContent(newDesc.getHost());
      xmlCtx.updateXmlContents(ticket.getOwnerDocument());
      log.debug("Rewrote the ticket of {0} for host {1}", responseName, newDesc.getHost());
      return true;
   }
}
