/*
 * Rejects an event by throwing ValidationException when the selector already holds more registered
 * keys than the configured maximum.
 */
package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

public class ConnectionValidator implements IEventValidator {
   private static final Logger log = LoggerHelper.getLogger(ConnectionValidator.class.getName());
   private final ConsoleProxyConfigurationService consoleProxyConfigurationService;

   public ConnectionValidator(ConsoleProxyConfigurationService consoleProxyConfigurationService) {
      this.consoleProxyConfigurationService = consoleProxyConfigurationService;
   }
   
   @Override
   public void validate(SelectorContext selCtx, EventType event, Object target, int arg) {
      int limit = consoleProxyConfigurationService.getMaxConnections();
      int connections = selCtx.getConnectionNumber();
      // A negative limit turns the check off. With a limit of 100, 100 keys pass and 101 are
      // refused. The event, target and arg play no part in the decision; the target only appears
      // in the message.
      if (limit >= 0 && connections > limit){
         String err = "Disallowing connection to " + target + " as there are too many open ones. The limit is " + limit;
         log.error(err);
         throw new ValidationException(err);
      }
   }

}
