package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Heads the SOAP handlers of a handler chain: traces the first line of each message and lets the
 * chain go on to the handlers after it.
 */
public class SoapRequestHandler implements IRequestHandler {

   private static final Logger log = LoggerHelper.getLogger(SoapRequestHandler.class.getName());

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      if (log.isTraceEnabled()) {
         String header = httpContext.getHttpHeader();
         log.trace("SOAP message: {0}", header.substring(0, Math.max(0, header.indexOf('\r'))));
      }
      return true;
   }
}
