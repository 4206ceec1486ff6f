/*
 * Value pair recording the stream position of a match and the UID of the finder that produced it.
 */
package com.vmware.consoleproxy.data.stream.match;

import java.rmi.server.UID;

public class MatchEvent {
    private int _pos;
    private UID _matched;

    public MatchEvent(int pos, UID matched) {
        _pos = pos;
        _matched = matched;
    }

    public int getPos() {
        return _pos;
    }

    public UID getMatched() {
        return _matched;
    }
    
    @Override
    public String toString() {
        return "{" + _pos + " : " + _matched + "}";
    }
}
