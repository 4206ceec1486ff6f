package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;

/**
 * Implementors of this interface are notified after a request has been parsed
 */
public interface IRequestHandler {
   /**
    * firstMatchPosition is where the match that ended the request began.
    */
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext,
            int firstMatchPosition);
}
