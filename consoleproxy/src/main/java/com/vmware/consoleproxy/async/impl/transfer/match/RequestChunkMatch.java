package com.vmware.consoleproxy.async.impl.transfer.match;

import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.data.stream.match.impl.DelayedPositionFinder;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Matches every CRLFCRLF of an HTTP stream. Outside a chunked body it hands the match to the
 * {@link RequestHeaderEndMatch}. Inside a chunked body it parses the chunks between the mark (the
 * body start) and the end of this match: once the last chunk (size 0) and the trailer section end
 * exactly here, the joined chunk data becomes the body and the request end runs, so the message is
 * forwarded de-chunked. A CRLFCRLF that lies in chunk data, or ends before the last chunk, is
 * ignored. A size line that is no hex number is logged and ignored as well.
 */
public class RequestChunkMatch implements IMatchOperation {

   private static final Logger log = LoggerHelper.getLogger(RequestChunkMatch.class.getName());

   private static final byte[] CRLFCRLF = { '\r', '\n', '\r', '\n' };

   private final HttpContext _httpContext;
   private final RequestHeaderEndMatch _headerEndMatch;
   private final IMatchOperation _requestEndOp;

   public RequestChunkMatch(HttpContext httpContext, RequestHeaderEndMatch headerEndMatch,
            IMatchOperation requestEndOp, DelayedPositionFinder delayedFinder) {
      _httpContext = httpContext;
      _headerEndMatch = headerEndMatch;
      _requestEndOp = requestEndOp;
   }

   @Override
   public byte[] getMatchSequence() {
      return CRLFCRLF;
   }

   @Override
   public boolean handleMatch(MatchContext matchCtx, int pos) {
      if (!_headerEndMatch.isChunked()) {
         return _headerEndMatch.handleMatch(matchCtx, pos);
      }
      byte[] data = matchCtx.getData().array();
      int end = pos + CRLFCRLF.length;
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      int idx = matchCtx.getMark();
      while (true) {
         int lineEnd = indexOf(data, idx, end, 2);
         if (lineEnd < 0) {
            return true; // the size line is not complete yet
         }
         String sizeLine = new String(data, idx, lineEnd - idx, StandardCharsets.ISO_8859_1);
         int ext = sizeLine.indexOf(';');
         if (ext >= 0) {
            sizeLine = sizeLine.substring(0, ext);
         }
         int size;
         try {
            size = Integer.parseInt(sizeLine.trim(), 16);
         } catch (NumberFormatException e) {
            log.warn("Bad chunk size line at stream position {0}", matchCtx.getOffset() + idx);
            return true;
         }
         idx = lineEnd + 2;
         if (size == 0) {
            // the last chunk: optional trailer lines, then the blank line ending the message
            if (indexOf(data, lineEnd, end, 4) != pos) {
               return true;
            }
            break;
         }
         if (size < 0 || idx + size + 2 > end) {
            return true; // this blank line lies in chunk data
         }
         body.write(data, idx, size);
         idx += size + 2;
      }
      log.trace("Chunked body of {0} bytes ends at {1}", body.size(), matchCtx.getOffset() + end);
      _headerEndMatch.setChunked(false);
      _httpContext.setHttpBody(body.toByteArray());
      return _requestEndOp.handleMatch(matchCtx, end);
   }

   /**
    * Index of the first CRLF (len 2) or CRLFCRLF (len 4) starting in [from, end - len], else -1.
    */
   private static int indexOf(byte[] data, int from, int end, int len) {
      for (int i = from; i + len <= end; i++) {
         boolean found = true;
         for (int j = 0; j < len && found; j++) {
            found = data[i + j] == CRLFCRLF[j];
         }
         if (found) {
            return i;
         }
      }
      return -1;
   }
}
