package com.vmware.consoleproxy.async.impl.transfer.match;

import com.vmware.consoleproxy.async.impl.transfer.ILineMatcher;
import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;

import java.nio.charset.StandardCharsets;

/**
 * Matches the authd greeting ("220 ..."). Identification is complete once the end of the greeting
 * line has been read, so no byte of it is left for the TLS layer that follows.
 */
public class AuthdIdentificationMatch implements IMatchOperation, ILineMatcher {
   private static final byte[] GREETING = "220 ".getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$

   private boolean _complete;

   @Override
   public byte[] getMatchSequence() {
      return GREETING;
   }

   @Override
   public boolean handleMatch(MatchContext matchCtx, int pos) {
      matchCtx.setLineHandler(this);
      return true;
   }

   @Override
   public boolean handleLine(MatchContext matchCtx, int pos) {
      _complete = true;
      return false;
   }

   public boolean isComplete() {
      return _complete;
   }
}
