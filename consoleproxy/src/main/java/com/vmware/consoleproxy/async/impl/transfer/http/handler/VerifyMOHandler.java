package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.XmlRequestContext;
import com.vmware.consoleproxy.async.impl.transfer.http.security.VimRequestContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the VIM call of every SOAP request and hands it to the {@link IMOFunctionListener} to be
 * checked. The call is the first element in the SOAP Body; its "_this" child is the object it is
 * called on; every other element with a "type" attribute is a managed object reference among the
 * arguments. Answers and requests without a SOAP envelope (e.g. a GET) are no VIM calls and are
 * passed on untouched. Always continues the chain: refusing is the listener's business.
 */
public class VerifyMOHandler implements IRequestHandler {
   private static final Logger log = LoggerHelper.getLogger(VerifyMOHandler.class.getName());

   private static final String THIS = "_this";

   private final IMOFunctionListener _listener;

   public VerifyMOHandler(IMOFunctionListener listener) {
      _listener = listener;
   }

   @Override
   public boolean handleRequest(HttpContext httpCtx, MatchContext matchCtx, int pos) {
      if (SoapMessageHelper.isResponse(httpCtx)) {
         return true;
      }
      Element operation = SoapMessageHelper.getOperation(new XmlRequestContext(httpCtx));
      if (operation != null) {
         VimRequestContext vimRequest = new VimRequestContext(operation.getLocalName());
         NodeList elements = operation.getElementsByTagNameNS("*", "*");
         for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String type = SoapMessageHelper.getReferenceType(element);
            if (type == null) {
               continue;
            }
            String value = SoapMessageHelper.getText(element);
            if (THIS.equals(element.getLocalName()) && element.getParentNode() == operation) {
               vimRequest.setThis(type, value);
            } else {
               vimRequest.addReference(type, value);
            }
         }
         log.trace("VIM call: {0}", vimRequest);
         _listener.notifyOperation(vimRequest);
      }
      return true;
   }
}
