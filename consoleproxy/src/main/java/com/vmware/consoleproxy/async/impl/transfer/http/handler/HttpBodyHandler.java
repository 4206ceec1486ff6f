package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;

import java.util.Arrays;

/**
 * First handler of a message: unless a body was already set (a de-chunked one), the bytes from the
 * mark (body start) up to pos (body end) become the body, an empty one when there are none. Later
 * handlers may rely on a non-null body.
 */
public class HttpBodyHandler implements IRequestHandler {

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      if (httpContext.getHttpBody() == null) {
         byte[] body = Arrays.copyOfRange(matchContext.getData().array(), matchContext.getMark(), pos);
         httpContext.setHttpBody(body);
      }
      return true;
   }
}
