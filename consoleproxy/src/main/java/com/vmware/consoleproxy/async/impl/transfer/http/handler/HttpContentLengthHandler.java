package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets the content length of the match context from the <code>Content-Length</code> line of the
 * parsed header (field name in any case, at a line start); 0 without one. A chunked message ignores
 * it (see RequestHeaderEndMatch).
 */
public class HttpContentLengthHandler implements IRequestHandler {

   private static final Pattern CONTENT_LENGTH = Pattern.compile(
            "^Content-Length:[ \t]*(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      Matcher matcher = CONTENT_LENGTH.matcher(httpContext.getHttpHeader());
      int contentLength = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
      matchContext.setContentLength(contentLength);
      return true;
   }
}
