/*
 * Counts the bytes seen and fires a single match notification, carrying its own UID, when the
 * count first reaches or passes a trigger position. The position advances either through handle
 * calls, which add the data length, or directly through updatePosition, as
 * BMCompositeStreamMatchFinder does.
 */
package com.vmware.consoleproxy.data.stream.match.impl;

import com.vmware.consoleproxy.data.stream.match.IStreamMatchFinder;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

public class DelayedPositionFinder extends AStreamMatchListenerHandler implements IStreamMatchFinder {
    static final Logger log = LoggerHelper.getLogger(DelayedPositionFinder.class.getName());
    
    private int _position;
    private int _triggerPosition;

    public DelayedPositionFinder() {
        // A trigger of -1 never fires, because the position starts at 0 and only grows.
        this(-1);
    }

    public DelayedPositionFinder(int triggerPosition) {
        log.trace("DelayedPositionFinder creation: {0}", this);
        _triggerPosition = triggerPosition;
    }

    @Override
    public void handle(byte data) {
        handleData(1);
    }

    @Override
    public void handle(byte[] data) {
        handleData(data.length);
    }

    @Override
    public void handle(byte[] data, int from, int len) {
        handleData(len);
    }

    private void handleData(int len) {
        updatePosition(_position + len);
    }

    public void updatePosition(int newPos) {
        log.trace("DelayedPositionFinder position={0}  newPos={1}  triggerPosition={2}", _position, newPos,
            _triggerPosition);
        assert(newPos >= _position);
        // Fires only on the crossing: with trigger 10, a move from 8 to 15 reports position 10,
        // and a later move to 20 reports nothing.
        if (_position < _triggerPosition && newPos >= _triggerPosition) {
            trigger(_triggerPosition);
        }
        _position = newPos;
    }

    private void trigger(int pos) {
        _matchListenerProxy.notifyMatch(pos, getUID());
    }

    @Override
    public void initialize() {
        _position = 0;
    }

    @Override
    public void finish() {
    }

    public int getTriggerPosition() {
        return _triggerPosition;
    }

    public void setTriggerPosition(int triggerPosition) {
        log.trace("Setting trigger to {0}  Current position is {1}", triggerPosition, _position);
        // A trigger at or below the current position does not fire until initialize resets the
        // position to 0.
        _triggerPosition = triggerPosition;
    }
}
