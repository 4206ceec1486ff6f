package com.vmware.consoleproxy.async.impl.transfer.match;

import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Ends one HTTP message: runs the request handler over the parsed message, then prepares the
 * match context and the HTTP context for the next message (mark and compact mark at the message
 * end, no content length, no header, no body). <br/>
 * It is only used as the delayed operation of a {@link com.vmware.consoleproxy.async.impl.transfer.MatchProcessor}
 * (fired at the body end) or called directly once a message without a body is complete, so it has
 * no match sequence of its own.
 */
public class RequestEndMatch implements IMatchOperation {

   private static final Logger log = LoggerHelper.getLogger(RequestEndMatch.class.getName());

   private final IRequestHandler _requestHandler;
   private final HttpContext _httpContext;

   /**
    * Without a handler and an HTTP context: only the match context is moved past the message.
    */
   public RequestEndMatch() {
      this(null, null);
   }

   public RequestEndMatch(IRequestHandler requestHandler, HttpContext httpContext) {
      _requestHandler = requestHandler;
      _httpContext = httpContext;
   }

   /**
    * A delayed operation is never searched for, so there is no sequence.
    */
   @Override
   public byte[] getMatchSequence() {
      return null;
   }

   /**
    * pos is the buffer index where the message ends. Exceptions of the handlers pass through.
    */
   @Override
   public boolean handleMatch(MatchContext matchCtx, int pos) {
      log.trace("Request end at {0}", pos);
      boolean result = _requestHandler == null
               || _requestHandler.handleRequest(_httpContext, matchCtx, pos);
      matchCtx.setMark(pos);
      matchCtx.setCompactMark(pos);
      matchCtx.setContentLength(0);
      if (_httpContext != null) {
         _httpContext.setHttpHeader(null);
         _httpContext.setHttpBody(null);
      }
      return result;
   }
}
