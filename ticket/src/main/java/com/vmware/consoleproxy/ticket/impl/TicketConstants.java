/*
 * Holds configuration key names for ticket timing, with defaults of 10 seconds of clock error and
 * 172800 seconds of validity.
 */
package com.vmware.consoleproxy.ticket.impl;

public class TicketConstants {

   public static class ConfigurationProperties {      
      public static final String MAX_CLOCK_ERROR_SEC = "consoleproxy.ticket.allowedClockErrorSec";
      public static final long DEFAULT_MAX_CLOCK_ERROR = 10;
      
      public static final String MAX_VALID_TIME_SEC = "consoleproxy.ticket.validitySec";
      public static final long DEFAULT_MAX_VALID_TIME = 172800; //=48 hours.
   }
}
