/*
 * Runs several Boyer-Moore finders over the same stream and re-emits their matches in position
 * order. Each handle call adds to the total byte count and fans the data out to all finders
 * through a listener proxy. It then collects their match events, and dispatchEvents sorts and
 * forwards them while advancing the embedded DelayedPositionFinder. Calling initialize resets
 * every finder and the byte count.
 */
package com.vmware.consoleproxy.data.stream.match.impl;

import com.vmware.consoleproxy.data.stream.match.ICompositeStreamMatchFinder;
import com.vmware.consoleproxy.data.stream.match.IMatchListener;
import com.vmware.consoleproxy.data.stream.match.IStreamMatchFinder;
import com.vmware.consoleproxy.data.stream.match.MatchEvent;
import com.vmware.consoleproxy.listeners.IListenerManager;
import com.vmware.consoleproxy.listeners.RefListenerManager;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link ICompositeStreamMatchFinder} interface 
 */
public class BMCompositeStreamMatchFinder extends AStreamMatchListenerHandler implements ICompositeStreamMatchFinder {
    static final Logger log = LoggerHelper.getLogger(BMCompositeStreamMatchFinder.class.getName());
    
    private IListenerManager<IStreamMatchFinder> _matchFinderManager;
    private IStreamMatchFinder _matchFinderProxy;
    /**
     * Maps each finder's UID to the finder, so dispatchEvents can look up the pattern length of a
     * match.
     */
    private Map<UID, BMStreamMatchFinder> _finders;
    /**
     * Scratch list that the per-finder listeners fill during one handle call; it is cleared before
     * and after dispatch.
     */
    private List<MatchEvent> _events;
    /**
     * Advanced to the end of each match and then to the total byte count, so its trigger fires in
     * order with the matches.
     */
    private DelayedPositionFinder _delayedFinder;
    /**
     * Number of bytes read from all streams.
     */
    private int _position;

    public BMCompositeStreamMatchFinder() {
        log.trace("BMCompositeStreamMatchFinder creation");
        _matchFinderManager = new RefListenerManager<IStreamMatchFinder>(IStreamMatchFinder.class);
        _matchFinderProxy = _matchFinderManager.getProxy();
        _finders = new HashMap<UID, BMStreamMatchFinder>();
        _events = new ArrayList<MatchEvent>();
        _delayedFinder = new DelayedPositionFinder();
    }

    @Override
    public UID addSearchBytes(byte[] search) {
        return addSearchBytes(search, 0, search.length);
    }

    @Override
    public UID addSearchBytes(byte[] search, int from, int len) {
        BMStreamMatchFinder finder = new BMStreamMatchFinder(search, from, len);
        UID uid = finder.getUID();
        _finders.put(uid, finder);
        // The listener only buffers events. They are forwarded after all finders have seen the
        // chunk, so the order across finders can be fixed by sorting.
        finder.addMatchListener(new IMatchListener() {
            @Override
            public void notifyMatch(int pos, UID matched) {
                _events.add(new MatchEvent(pos, matched));
            }
        });
        // Registering with the manager makes the finder receive every later handle, initialize and
        // finish call through the proxy.
        _matchFinderManager.addListener(finder);
        return uid;
    }

    public DelayedPositionFinder getDelayedFinder() {
        return _delayedFinder;
    }

    @Override
    public void initialize() {
        _matchFinderProxy.initialize();
        _position = 0;
    }

    @Override
    public void handle(byte data) {
        _position++;
        // Clearing first drops any leftover events, so only matches found in this call are
        // dispatched.
        _events.clear();
        _matchFinderProxy.handle(data);
        dispatchEvents();
    }

    @Override
    public void handle(byte[] data, int from, int len) {
        log.trace(toString() + " handle(..., " + from + ", " + len + ")");
        _position += len;
        _events.clear();
        _matchFinderProxy.handle(data, from, len);
        dispatchEvents();
    }

    @Override
    public void handle(byte[] data) {
        _position += data.length;
        _events.clear();
        _matchFinderProxy.handle(data);
        dispatchEvents();
    }

    private void dispatchEvents() {
        log.trace("Delayed: {0}", _delayedFinder);
        Collections.sort(_events, new Comparator<MatchEvent>() {

            @Override
            public int compare(MatchEvent ev1, MatchEvent ev2) {
                // Sorts in ascending order: matches at 12 and 5 from two finders are forwarded as
                // 5, then 12.
                return ev1.getPos() - ev2.getPos();
            }
        });
        for (MatchEvent event : _events) {
            int pos = event.getPos();
            UID uid = event.getMatched();
            BMStreamMatchFinder finder = _finders.get(uid);
            assert finder != null;
            int len = finder.getSearch().length;
            // Before each notification, the delayed finder moves to the byte after the match. For
            // example, a 4-byte pattern matched at 10 moves it to 14, so a pending trigger at or
            // below 14 fires before this match is reported.
            _delayedFinder.updatePosition(pos + len);
            _matchListenerProxy.notifyMatch(pos, uid);
        }
        _events.clear();
        // Finally, the delayed finder catches up to all bytes read, which fires a trigger that
        // lies beyond the last match.
        _delayedFinder.updatePosition(_position);
    }

    @Override
    public void finish() {
        _matchFinderProxy.finish();
    }
}
