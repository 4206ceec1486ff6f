package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.XmlRequestContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Polices VM configuration changes (ReconfigVM_Task requests) of a console session. A console
 * reconfigures its VM only to connect, disconnect or change the media of existing devices, so the
 * spec may hold only changeVersion and deviceChange entries whose operation is "edit" with no file
 * operation. Anything else (adding or removing devices, memory, CPUs, names, extra settings...)
 * closes the session, as a refused call does in
 * {@link com.vmware.consoleproxy.async.impl.transfer.http.HttpTransfer#notifyOperation}; which VM
 * may be reconfigured is the security validator's business. Other requests and answers pass.
 */
public class VMConfigHandler implements IRequestHandler {
   private static final Logger log = LoggerHelper.getLogger(VMConfigHandler.class.getName());

   private static final String RECONFIG_VM = "ReconfigVM_Task";
   private static final String SPEC = "spec";
   private static final String CHANGE_VERSION = "changeVersion";
   private static final String DEVICE_CHANGE = "deviceChange";
   private static final String OPERATION = "operation";
   private static final String FILE_OPERATION = "fileOperation";
   private static final String EDIT = "edit";

   private final ProxyContext _proxyContext;

   public VMConfigHandler(ProxyContext proxyContext) {
      _proxyContext = proxyContext;
   }

   @Override
   public boolean handleRequest(HttpContext httpCtx, MatchContext matchCtx, int pos) {
      if (SoapMessageHelper.isResponse(httpCtx)) {
         return true;
      }
      if (!SoapMessageHelper.bodyContains(httpCtx, RECONFIG_VM)) {
         return true;
      }
      XmlRequestContext xmlCtx = new XmlRequestContext(httpCtx);
      Element operation = SoapMessageHelper.getOperation(xmlCtx);
      if (operation == null || !RECONFIG_VM.equals(operation.getLocalName())) {
         return true;
      }
      List<String> refused = new ArrayList<String>();
      for (Element change : SoapMessageHelper.getChildren(SoapMessageHelper.getChild(operation, SPEC))) {
         String name = change.getLocalName();
         if (DEVICE_CHANGE.equals(name)) {
            Element deviceOperation = SoapMessageHelper.getChild(change, OPERATION);
            if (deviceOperation == null || !EDIT.equals(SoapMessageHelper.getText(deviceOperation))
                     || SoapMessageHelper.getChild(change, FILE_OPERATION) != null) {
               refused.add(DEVICE_CHANGE + "/" + ((deviceOperation == null) ? "" : SoapMessageHelper.getText(deviceOperation)));
            }
         } else if (!CHANGE_VERSION.equals(name)) {
            refused.add(name);
         }
      }
      if (!refused.isEmpty()) {
         log.error("Refused " + RECONFIG_VM + " of a console session, it changes " + refused);
         _proxyContext.close();
      }
      return true;
   }
}
