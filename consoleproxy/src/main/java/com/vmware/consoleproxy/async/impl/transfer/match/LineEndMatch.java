package com.vmware.consoleproxy.async.impl.transfer.match;

import com.vmware.consoleproxy.async.impl.transfer.ILineMatcher;
import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Matches the end of a line ("\n"; a preceding "\r" is left to the line handler, as
 * CookieRequestMatch expects). The line handler a previous match has set gets the line, then it is
 * cleared, and the line is dropped from the match context.
 */
public class LineEndMatch implements IMatchOperation {
   private static final Logger log = LoggerHelper.getLogger(LineEndMatch.class.getName());

   private static final byte[] LINE_END = { '\n' };

   @Override
   public byte[] getMatchSequence() {
      return LINE_END;
   }

   @Override
   public boolean handleMatch(MatchContext matchCtx, int pos) {
      ILineMatcher lineHandler = matchCtx.getLineHandler();
      if (lineHandler != null) {
         log.trace("Line end at {0} for {1}", pos, lineHandler);
         lineHandler.handleLine(matchCtx, pos);
         matchCtx.setLineHandler(null);
      }
      int next = pos + LINE_END.length;
      matchCtx.setMark(next);
      matchCtx.setCompactMark(next);
      return true;
   }
}
