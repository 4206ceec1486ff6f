package com.vmware.consoleproxy.async.impl.transfer.match;

import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.data.stream.match.impl.DelayedPositionFinder;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.regex.Pattern;

/**
 * Matches the blank line that ends an HTTP header block. The header handler parses the header
 * (and sets the content length), then the end of the message is arranged:
 * <ul>
 * <li>a body of n &gt; 0 bytes: the delayed finder is set to fire the request end at the stream
 * position just after the body;</li>
 * <li>a chunked body (<code>Transfer-Encoding</code> naming <code>chunked</code>, any case): nothing
 * here, {@link RequestChunkMatch} ends the message at its last chunk (where none is registered,
 * as in the initial exchange, a chunked message never ends);</li>
 * <li>no body: the request end runs at once.</li>
 * </ul>
 * A blank line inside a pending body or inside a chunked body is not a header end and is ignored.
 */
public class RequestHeaderEndMatch implements IMatchOperation {

   private static final Logger log = LoggerHelper.getLogger(RequestHeaderEndMatch.class.getName());

   private static final byte[] HEADER_END = { '\r', '\n', '\r', '\n' };

   private static final Pattern CHUNKED = Pattern.compile(
            "^Transfer-Encoding:[^\r\n]*chunked", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

   private final DelayedPositionFinder _delayedFinder;
   private final IMatchOperation _requestEndOp;
   private final HttpContext _httpContext;
   private final IRequestHandler _headerHandler;

   private boolean _chunked;

   public RequestHeaderEndMatch(DelayedPositionFinder delayedFinder, IMatchOperation requestEndOp,
            HttpContext httpContext, IRequestHandler headerHandler) {
      _delayedFinder = delayedFinder;
      _requestEndOp = requestEndOp;
      _httpContext = httpContext;
      _headerHandler = headerHandler;
   }

   @Override
   public byte[] getMatchSequence() {
      return HEADER_END;
   }

   /**
    * pos is the buffer index of the CRLFCRLF.
    */
   @Override
   public boolean handleMatch(MatchContext matchCtx, int pos) {
      int streamPos = matchCtx.getOffset() + pos;
      if (_chunked || streamPos < _delayedFinder.getTriggerPosition()) {
         log.trace("Blank line at {0} lies in a body", streamPos);
         return true;
      }
      boolean result = _headerHandler.handleRequest(_httpContext, matchCtx, pos);
      _chunked = CHUNKED.matcher(_httpContext.getHttpHeader()).find();
      if (_chunked) {
         log.trace("Chunked body follows the header at {0}", streamPos);
         return result;
      }
      int contentLength = matchCtx.getContentLength();
      if (contentLength > 0) {
         _delayedFinder.setTriggerPosition(streamPos + HEADER_END.length + contentLength);
         return result;
      }
      return _requestEndOp.handleMatch(matchCtx, pos + HEADER_END.length) && result;
   }

   /**
    * True between the header of a chunked message and its last chunk.
    */
   public boolean isChunked() {
      return _chunked;
   }

   public void setChunked(boolean chunked) {
      _chunked = chunked;
   }
}
