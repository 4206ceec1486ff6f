/*
 * Pulls the cookie value out of a data buffer in two steps: handleMatch records where the value
 * starts, right after the REQUEST_COOKIE text, and installs this object as the line handler;
 * handleLine then passes the bytes from that mark up to the line end to the ICookieNotifier.
 * handleMatch must run first, because handleLine reads only the mark it left in the MatchContext.
 */
package com.vmware.consoleproxy.async.impl.transfer.match;

import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.transfer.ICookieNotifier;
import com.vmware.consoleproxy.async.impl.transfer.ILineMatcher;
import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.Messages;

/**
 * Retrieves the MKS cookie. <br/>
 * 
 */
public class CookieRequestMatch implements IMatchOperation, ILineMatcher {
   private static final String REQUEST_COOKIE = Messages.getString("REQUEST_COOKIE"); //$NON-NLS-1$
   private ICookieNotifier _cookieNotifier;

   public CookieRequestMatch(ICookieNotifier cookieNotifier) {
      assert (cookieNotifier != null);
      _cookieNotifier = cookieNotifier;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.consoleproxy.async.impl.transfer.IMatchOperation#getMatchSequence()
    */
   @Override
   public byte[] getMatchSequence() {
      return REQUEST_COOKIE.getBytes();
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.consoleproxy.async.impl.transfer.IMatchOperation#handleMatch(com.vmware.consoleproxy
    * .async.impl.transfer.MatchContext, int)
    */
   @Override
   public boolean handleMatch(MatchContext matchCtx, int pos) {
      // The mark skips past the matched text. For example, a match at pos 10 with a 7-character
      // REQUEST_COOKIE puts the mark at 17.
      matchCtx.setMark(pos + REQUEST_COOKIE.length());
      matchCtx.setLineHandler(this);
      return true;
   }

   @Override
   public boolean handleLine(MatchContext matchCtx, int pos) {
      int mark = matchCtx.getMark();
      BufferContext data = matchCtx.getData();
      // The length is one byte less than the span from the mark to pos. With mark 17 and pos 30,
      // the notifier gets 12 bytes starting at offset 17.
      _cookieNotifier.handleCookie(data, mark, pos - mark - 1);
      return false;
   }
}
