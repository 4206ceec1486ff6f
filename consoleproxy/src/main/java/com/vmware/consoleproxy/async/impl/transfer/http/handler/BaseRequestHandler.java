package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Heads the login handlers of the initial exchange: traces the body size of each request that
 * reaches them and lets the chain go on.
 */
public class BaseRequestHandler implements IRequestHandler {

   private static final Logger log = LoggerHelper.getLogger(BaseRequestHandler.class.getName());

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      log.trace("Login handlers get a request of {0} body bytes", httpContext.getHttpBody().length);
      return true;
   }
}
