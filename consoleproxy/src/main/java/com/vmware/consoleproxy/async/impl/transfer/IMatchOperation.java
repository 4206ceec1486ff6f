package com.vmware.consoleproxy.async.impl.transfer;

/**
 * Implementing classes must indicate their match sequence - {@link MatchProcessor} will match it
 * against the buffer and call {@link IMatchOperation#handleMatch(MatchContext, int)} when there's
 * a match.
 */
public interface IMatchOperation {
	/**
	 * Byte sequence that MatchProcessor looks for in the buffer.
	 */
	public byte[] getMatchSequence();

	/**
	 * firstMatchPosition is where the sequence begins in the buffer.
	 */
	boolean handleMatch(MatchContext matchCtx, int firstMatchPosition);
}
