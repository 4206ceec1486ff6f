/*
 * Turns the answer to a translated AcquireMksTicket request back into the AcquireTicket answer the
 * client asked for. It reads and clears the pending flag that TranslateAcquireTicketHandler sets
 * on the shared proxy context. It then parses the SOAP answer, renames the response element and
 * rewrites the xsi:type of its returnval. Finally it hands the edited document back to the XML
 * context.
 */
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
 * Second half of {@link TranslateAcquireTicketHandler}: the first answer after a translated request
 * ends the translation; if it is an AcquireMksTicketResponse it becomes AcquireTicketResponse, and
 * an xsi:type VirtualMachineMksTicket on its returnval becomes VirtualMachineTicket, so the client
 * gets the answer to the call it made. A fault answer passes unchanged.
 */
public class TranslateAcquireTicketResponseHandler implements IRequestHandler {
   private static final Logger log = LoggerHelper.getLogger(TranslateAcquireTicketResponseHandler.class.getName());

   private static final String RESPONSE = "Response";
   private static final String RETURNVAL = "returnval";
   private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
   private static final String TYPE = "type";
   private static final String MKS_TICKET_TYPE = "VirtualMachineMksTicket";
   private static final String TICKET_TYPE = "VirtualMachineTicket";

   private final ProxyContext _proxyContext;

   public TranslateAcquireTicketResponseHandler(ProxyContext proxyContext) {
      _proxyContext = proxyContext;
   }

   @Override
   public boolean handleRequest(HttpContext httpCtx, MatchContext matchCtx, int pos) {
      // Requests pass untouched, and so do answers when no translation is pending, so most answers
      // are never parsed.
      if (!_proxyContext.isTicketTranslationPending() || !SoapMessageHelper.isResponse(httpCtx)) {
         return true;
      }
      // Cleared before the answer is examined. A fault or unparsable answer therefore still ends
      // the translation, and a later answer is not rewritten.
      _proxyContext.setTicketTranslationPending(false);

      XmlRequestContext xmlCtx = new XmlRequestContext(httpCtx);
      Element response = SoapMessageHelper.getOperation(xmlCtx);
      // "AcquireMksTicket" + "Response" gives "AcquireMksTicketResponse", the only element name
      // this handler changes.
      String mksResponse = TranslateAcquireTicketHandler.ACQUIRE_MKS_TICKET + RESPONSE;
      if (response == null || !mksResponse.equals(response.getLocalName())) {
         log.debug("No {0} to translate back", mksResponse);
         return true;
      }
      // The rename keeps the element's prefix and namespace. The returned node is used from here
      // on because renameNode may return a different element.
      response = SoapMessageHelper.rename(response, TranslateAcquireTicketHandler.ACQUIRE_TICKET + RESPONSE);
      Element returnval = SoapMessageHelper.getChild(response, RETURNVAL);
      if (returnval != null && returnval.hasAttributeNS(XSI_NS, TYPE)) {
         String xsiType = returnval.getAttributeNS(XSI_NS, TYPE);
         // The attribute's own qualified name is reused, so its prefix stays, and only the type
         // text changes. For example, a value ns:VirtualMachineMksTicket becomes
         // ns:VirtualMachineTicket.
         returnval.setAttributeNS(XSI_NS, returnval.getAttributeNodeNS(XSI_NS, TYPE).getName(),
                  xsiType.replace(MKS_TICKET_TYPE, TICKET_TYPE));
      }
      // The renames exist only in the parsed DOM until the document is handed back here.
      xmlCtx.updateXmlContents(response.getOwnerDocument());
      log.debug("Translated {0} back", mksResponse);
      return true;
   }
}
