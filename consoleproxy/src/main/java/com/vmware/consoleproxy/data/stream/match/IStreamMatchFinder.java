package com.vmware.consoleproxy.data.stream.match;

import java.rmi.server.UID;

/**
 * Finds matches in data given chunk by chunk and reports them to its listeners with positions
 * counted over the whole stream since initialize().
 */
public interface IStreamMatchFinder {

    UID getUID();

    void addMatchListener(IMatchListener matchHandler);

    void removeMatchListener(IMatchListener matchHandler);

    /**
     * Restarts the stream: positions count from 0 again.
     */
    void initialize();

    void handle(byte data);

    void handle(byte[] data);

    void handle(byte[] data, int from, int len);

    /**
     * Ends the stream.
     */
    void finish();
}
