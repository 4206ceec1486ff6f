package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;

/**
 * Last handler of a relay direction: writes the (rewritten) message into the write buffer of the
 * other side, with the host name given at construction as <code>Host</code>.
 */
public class HttpWriteHandler implements IRequestHandler {

   private final ChannelContext _destination;
   private final String _hostName;

   public HttpWriteHandler(ChannelContext destination, String hostName) {
      _destination = destination;
      _hostName = hostName;
   }

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      httpContext.write(_destination.getWriteBuffer(), _hostName);
      return true;
   }
}
