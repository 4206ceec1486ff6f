package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.XmlRequestContext;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps a console session from seeing other virtual machines through property collector updates:
 * in WaitForUpdates and WaitForUpdatesEx answers, every object update (objectSet) and missing
 * object update (missingSet) whose obj is a VirtualMachine other than the one the session ticket
 * names is dropped. This is the answer side of the rule of
 * {@link com.vmware.consoleproxy.async.impl.transfer.http.security.VimRequestSecurityValidator}
 * (no call names another VM), which a filter traversing from a folder would otherwise get around.
 * Other answers and requests pass untouched.
 */
public class SanitizeWaitForUpdatesResponseHandler implements IRequestHandler {
   private static final Logger log = LoggerHelper.getLogger(SanitizeWaitForUpdatesResponseHandler.class.getName());

   private static final String WAIT_FOR_UPDATES = "WaitForUpdates";
   private static final String OBJ = "obj";
   private static final String OBJECT_SET = "objectSet";
   private static final String MISSING_SET = "missingSet";
   private static final String VIRTUAL_MACHINE = "VirtualMachine";

   private final ProxyContext _proxyContext;

   public SanitizeWaitForUpdatesResponseHandler(ProxyContext proxyContext) {
      _proxyContext = proxyContext;
   }

   @Override
   public boolean handleRequest(HttpContext httpCtx, MatchContext matchCtx, int pos) {
      TicketPayload payload = _proxyContext.getTicketPayload();
      if (payload == null || !SoapMessageHelper.isResponse(httpCtx)) {
         return true;
      }
      if (!SoapMessageHelper.bodyContains(httpCtx, WAIT_FOR_UPDATES)) {
         return true;
      }
      XmlRequestContext xmlCtx = new XmlRequestContext(httpCtx);
      Element response = SoapMessageHelper.getOperation(xmlCtx);
      if (response == null || !response.getLocalName().startsWith(WAIT_FOR_UPDATES)) {
         return true;
      }

      // Collected first: the node list is live.
      List<Element> dropped = new ArrayList<Element>();
      NodeList objs = response.getElementsByTagNameNS("*", OBJ);
      for (int i = 0; i < objs.getLength(); i++) {
         Element obj = (Element) objs.item(i);
         Node update = obj.getParentNode();
         String updateName = update.getLocalName();
         if ((OBJECT_SET.equals(updateName) || MISSING_SET.equals(updateName))
                  && VIRTUAL_MACHINE.equals(SoapMessageHelper.getReferenceType(obj))
                  && !SoapMessageHelper.getText(obj).equals(payload.getVmId())) {
            dropped.add((Element) update);
         }
      }
      if (!dropped.isEmpty()) {
         for (Element update : dropped) {
            update.getParentNode().removeChild(update);
         }
         xmlCtx.updateXmlContents(response.getOwnerDocument());
         log.debug("Dropped {0} updates about other virtual machines", dropped.size());
      }
      return true;
   }
}
