package com.vmware.consoleproxy.async.impl.transfer.http.security;

import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Spring bean. Decides whether a VIM call of a console session may reach the management server.
 * <p>
 * A console session may act only on the virtual machine its ticket names (the vmId of the session
 * payload on the {@link ProxyContext}):
 * <ul>
 * <li>the call must name the object it is called on ("_this");</li>
 * <li>that object is the session's VirtualMachine, or the call is one of the session, property
 * collector and service instance calls a console needs (the replayed login, CloneSession, among
 * them), listed in {@link #ALLOWED_CALLS} by the type of "_this";</li>
 * <li>no argument names another VirtualMachine.</li>
 * </ul>
 * Every broken rule adds one message to the error list.
 */
public class VimRequestSecurityValidator {
   private static final Logger log = LoggerHelper.getLogger(VimRequestSecurityValidator.class.getName());

   private static final String VIRTUAL_MACHINE = "VirtualMachine";

   /**
    * Calls allowed on objects other than the session's VM: type of "_this" -> operations.
    */
   private static final Map<String, Set<String>> ALLOWED_CALLS = new HashMap<String, Set<String>>();

   static {
      allow("ServiceInstance", "RetrieveServiceContent", "CurrentTime");
      allow("SessionManager", "CloneSession", "SessionIsActive", "Logout");
      allow("PropertyCollector", "RetrieveProperties", "RetrievePropertiesEx", "ContinueRetrievePropertiesEx",
               "CancelRetrievePropertiesEx", "CreateFilter", "WaitForUpdates", "WaitForUpdatesEx",
               "CheckForUpdates", "CancelWaitForUpdates");
      allow("PropertyFilter", "DestroyPropertyFilter");
   }

   private static void allow(String type, String... operations) {
      ALLOWED_CALLS.put(type, Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(operations))));
   }

   /**
    * @param proxyContext the session; its ticket payload names the VM
    * @param request the call
    * @param errMsgs receives one message per broken rule
    * @return true if the call may be forwarded
    */
   public boolean validateRequest(ProxyContext proxyContext, VimRequestContext request, List<String> errMsgs) {
      TicketPayload payload = proxyContext.getTicketPayload();
      String vmId = (payload == null) ? null : payload.getVmId();
      String operation = request.getOperation();
      boolean valid = true;

      VimRequestContext.ObjectRef target = request.getThis();
      if (target == null) {
         errMsgs.add("Refused " + operation + ": it names no managed object");
         valid = false;
      } else if (!isAllowedCall(target.getType(), operation) && !isSessionVm(target, vmId)) {
         errMsgs.add("Refused " + operation + " on " + target + ": the session may act only on "
                  + VIRTUAL_MACHINE + ":" + vmId);
         valid = false;
      }

      for (VimRequestContext.ObjectRef ref : request.getReferences()) {
         if (VIRTUAL_MACHINE.equals(ref.getType()) && !isSessionVm(ref, vmId)) {
            errMsgs.add("Refused " + operation + ": it names " + ref + ", not the session's "
                     + VIRTUAL_MACHINE + ":" + vmId);
            valid = false;
         }
      }

      log.trace("Validated {0}: {1}", request, valid);
      return valid;
   }

   private boolean isAllowedCall(String type, String operation) {
      Set<String> operations = ALLOWED_CALLS.get(type);
      return operations != null && operations.contains(operation);
   }

   private boolean isSessionVm(VimRequestContext.ObjectRef ref, String vmId) {
      return vmId != null && VIRTUAL_MACHINE.equals(ref.getType()) && vmId.equals(ref.getValue());
   }
}
