package com.vmware.consoleproxy.async.impl.transfer;

/**
 * MatchContext handler for a single http line.
 */
public interface ILineMatcher {
   /**
    * Implementations of this method should return true if they do not care about the remaining
    * lines.
    */
   boolean handleLine(MatchContext matchCtx, int pos);
}
