package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.nio.charset.StandardCharsets;

/**
 * Takes the header block, from the mark up to and including the blank line (pos is where the
 * CRLFCRLF starts), as ISO-8859-1 text into the HTTP context, clears the body and moves the mark
 * to the body start.
 */
public class HttpHeaderHandler implements IRequestHandler {

   private static final Logger log = LoggerHelper.getLogger(HttpHeaderHandler.class.getName());

   private static final int HEADER_END_LENGTH = 4;

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      int mark = matchContext.getMark();
      int end = pos + HEADER_END_LENGTH;
      String header = new String(matchContext.getData().array(), mark, end - mark,
               StandardCharsets.ISO_8859_1);
      log.trace("Header:\n{0}", header);
      httpContext.setHttpHeader(header);
      httpContext.setHttpBody(null);
      matchContext.setMark(end);
      return true;
   }
}
