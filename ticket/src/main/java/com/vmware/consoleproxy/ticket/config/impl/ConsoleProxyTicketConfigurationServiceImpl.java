/*
 * Reads the allowed clock error and the ticket validity, both in seconds, from the cell
 * configuration service, passing 10 and 900 as fallback values to getLong.
 */
package com.vmware.consoleproxy.ticket.config.impl;

import com.vmware.vcloud.common.cell.configuration.ConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;

public class ConsoleProxyTicketConfigurationServiceImpl implements
      ConsoleProxyTicketConfigurationService {

   private static final long DEFAULT_MAX_CLOCK_ERROR = 10;
   private static final long DEFAULT_MAX_VALID_TIME = 900;
   private static final String MAX_CLOCK_ERROR_SEC = "consoleproxy.ticket.allowedClockErrorSec";
   private static final String MAX_VALID_TIME_SEC = "consoleproxy.ticket.validitySec";

   /**
    * Spring injects this field after construction, and both getters dereference it, so calling
    * them before injection throws NullPointerException.
    */
   @Autowired
   private ConfigurationService configurationService;

   @Override
   public long getMaxClockErrorInSec() {
      return configurationService.getLong(MAX_CLOCK_ERROR_SEC,
            DEFAULT_MAX_CLOCK_ERROR);
   }

   @Override
   public long getMaxValidTimeInSec() {
      return configurationService.getLong(MAX_VALID_TIME_SEC,
            DEFAULT_MAX_VALID_TIME);
   }
}
