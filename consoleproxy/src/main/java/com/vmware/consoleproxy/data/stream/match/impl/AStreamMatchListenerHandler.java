/*
 * Shared base for stream match finders. It gives each instance a fresh UID and a listener
 * registry. Subclasses report matches through _matchListenerProxy, and the UID they pass tells
 * listeners which finder matched.
 */
package com.vmware.consoleproxy.data.stream.match.impl;

import com.vmware.consoleproxy.data.stream.match.IMatchListener;
import com.vmware.consoleproxy.data.stream.match.IStreamMatchFinder;
import com.vmware.consoleproxy.listeners.IListenerManager;
import com.vmware.consoleproxy.listeners.RefListenerManager;

import java.rmi.server.UID;

public abstract class AStreamMatchListenerHandler implements IStreamMatchFinder {
    private IListenerManager<IMatchListener> _matchListenerManager;
    protected IMatchListener _matchListenerProxy;

    private UID _uid;

    public AStreamMatchListenerHandler() {
        _matchListenerManager = new RefListenerManager<IMatchListener>(IMatchListener.class);
        // The proxy is taken once here, so subclasses can notify every registered listener through
        // a single reference.
        _matchListenerProxy = _matchListenerManager.getProxy();
        _uid = new UID();
    }
    @Override
    public UID getUID() {
        return _uid;
    }

    @Override
    public void addMatchListener(IMatchListener matchHandler) {
        _matchListenerManager.addListener(matchHandler);
    }

    @Override
    public void removeMatchListener(IMatchListener matchHandler) {
        _matchListenerManager.removeListener(matchHandler);
    }

}
