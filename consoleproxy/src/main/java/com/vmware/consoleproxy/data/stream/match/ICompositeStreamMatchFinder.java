package com.vmware.consoleproxy.data.stream.match;

import java.rmi.server.UID;

/**
 * A stream match finder searching several byte sequences at once; each match is reported with the
 * UID of its sequence.
 */
public interface ICompositeStreamMatchFinder extends IStreamMatchFinder {

    /**
     * @return the UID reported with the matches of this sequence
     */
    UID addSearchBytes(byte[] search);

    UID addSearchBytes(byte[] search, int from, int len);
}
