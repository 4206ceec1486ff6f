package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;

/**
 * Runs every handler in order, whatever the earlier ones returned, and returns the AND of their
 * results. A handler leaves the chain early only by throwing; exceptions pass through unchanged.
 */
public class CompositeRequestHandler implements IRequestHandler {

   private final IRequestHandler[] _handlers;

   public CompositeRequestHandler(IRequestHandler[] handlers) {
      _handlers = handlers;
   }

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      boolean result = true;
      for (IRequestHandler handler : _handlers) {
         result = handler.handleRequest(httpContext, matchContext, pos) && result;
      }
      return result;
   }
}
