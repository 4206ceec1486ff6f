/*
 * Base for handlers that answer a request directly. When the analysed request text contains a
 * substring chosen by the subclass, a fixed HTTP response is written into the channel's write
 * buffer. The subclass supplies that response's header and body, and can override
 * continueProcessing to change the returned flag.
 */
package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.nio.BufferOverflowException;

public abstract class ARequestToResponseHandler implements IRequestHandler
{
   private static final Logger log = LoggerHelper.getLogger(ARequestToResponseHandler.class.getName());
   private static final String SEP = "\r\n";

   protected abstract String getRequestSubstring();
   
   protected abstract String getResponseBody();
   
   protected abstract String getResponseHeader();
   
   public boolean handleRequest(final HttpContext httpCtx, 
							    final MatchContext matchCtx, 
							    final int pos)
   {
      // Get the request string
	  final String request = httpCtx.getRequestAsStringToAnalyze();

	  // Calculate the substring position
	  // and build the response
      final String substring = getRequestSubstring();	   
	  // Only the presence of the substring matters; its index and pos are not used otherwise. The
	  // continueProcessing result is returned whether or not a response was written.
	  final int idx = request.indexOf(substring);
	  if (idx >= 0)
	  {
	     final ChannelContext channelContext = matchCtx.getChannelContext();
	     writeResponse(channelContext);
	  }
	  
	  return continueProcessing();
   }

   protected boolean continueProcessing()
   {
      return true;
   }

   protected void writeResponse(final ChannelContext chCtx)
   {
      // Write the response into the buffer
      BufferContext writeBuf = chCtx.getWriteBuffer();
      try
      {
         final String response = buildResponse();
         log.trace("---RRH---\n{0}\n----------", response);
         // A response too large for the buffer is logged, and the overflow does not reach the
         // caller.
         writeBuf.put(response.getBytes());
      }
      catch (BufferOverflowException e)
      {
         log.warn(e, "Cannot write response as the buffer is too small");
      }
   }

   protected String buildResponse()
   {
      final String body = getResponseBody();
      // The header must end where the length value belongs. For example, a 12-character body gives
      // header + "12" + CRLF + CRLF + body.
      return getResponseHeader() + body.length() + SEP + SEP + body;
   }
}
