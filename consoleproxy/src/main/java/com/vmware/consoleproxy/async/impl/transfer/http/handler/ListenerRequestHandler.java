/*
 * Hands each complete HTTP message to the listener given at construction, as one step of a request
 * handler chain.
 */
package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;

/**
 * Tells the listener that a complete message has been parsed.
 */
public class ListenerRequestHandler implements IRequestHandler {

   private final IHttpRequestListener _listener;

   public ListenerRequestHandler(IHttpRequestListener listener) {
      _listener = listener;
   }

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      _listener.notifyRequest(httpContext);
      // Returning true lets the chain go on to the handlers after this one.
      return true;
   }
}
