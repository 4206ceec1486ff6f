package com.vmware.consoleproxy.data.stream.match;

import java.rmi.server.UID;

/**
 * Told about each match of a stream match finder.
 */
public interface IMatchListener {

    /**
     * @param pos stream position (bytes since initialize) where the match starts, or the trigger
     *            position of a delayed finder
     * @param matched UID of the finder (search sequence) that matched
     */
    void notifyMatch(int pos, UID matched);
}
