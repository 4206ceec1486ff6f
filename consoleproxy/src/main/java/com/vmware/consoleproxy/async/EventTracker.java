/*
 * Keeps two views of event activity per selection key. A time-ordered list with matching per-key
 * counts lets trackEvent report how often a key fired in the last second, pruning expired entries
 * from the list head before adding the new one. _lastEvents keeps each key's last event time in
 * insertion order, with the oldest key first. notifyOldReadKeys walks that order, invokes the
 * operation of keys still interested in OP_READ that have been quiet for ten seconds, and then
 * stamps them with the current time.
 */
package com.vmware.consoleproxy.async;

import com.vmware.consoleproxy.data.common.Pair;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventTracker {

	private static final Logger log = LoggerHelper.getLogger(EventTracker.class.getName());
	
	protected static final long TRACKING_PERIOD_MS = 1000;
	protected static final long NOTIFY_OLD_EVENT_PERIOD_MS = 10 * 1000;
	
	/**
	 * Invariant: a key's count equals its number of entries in _eventList, and the key is removed
	 * once that reaches zero.
	 */
	private final Map<SelectionKey, Integer> _eventCounts = new HashMap<SelectionKey, Integer>();
	private final LinkedList<Pair<Long, SelectionKey>> _eventList = new LinkedList<Pair<Long, SelectionKey>>();
	/**
	 * Iteration order is insertion order, which notifyOldReadKeys relies on to stop at the first
	 * recent key.
	 */
	private final Map<SelectionKey, Long> _lastEvents = new LinkedHashMap<SelectionKey, Long>();
	
	public int trackEvent(SelectionKey key) {
		releaseOldEvents();
		int count = addEvent(key);
		
		// With a 1000 ms period this is count * 1000 / 1000, so the raw count is reported as
		// events per second.
		return (int) (count * 1000 / TRACKING_PERIOD_MS);
	}
	
	private int addEvent(SelectionKey key) {
		// Add
		long now = System.currentTimeMillis();
		Pair<Long, SelectionKey> pair = new Pair<Long, SelectionKey>(now, key);
		_eventList.add(pair);
		
		// Update count
		Integer count = _eventCounts.get(key);
		int newCount;
		if (count != null) {
			newCount = count + 1;
		} else {
			newCount = 1;
		}
		_eventCounts.put(key, newCount);
		
		return newCount;
	}
	
	/**
	 * Records the current time as the time of the last event for the key.
	 * @param key
	 */
	public void registerEvent(SelectionKey key) {
		long now = System.currentTimeMillis();
		
		registerEvent(key, now);
	}
	
	protected void registerEvent(SelectionKey key, long now) {
		log.trace("+++ Registering event for key: {0}", key);
		
		// Removing first is required because put on a key already in a LinkedHashMap keeps its old
		// position; this moves the key to the end.
		_lastEvents.remove(key);
		_lastEvents.put(key, now);
	}
	
	public void notifyOldReadKeys(SelectorContext selectorCtx) {
		long now = System.currentTimeMillis();
		log.trace("+++ Notifying idle keys. Current time: {0}", now);
		List<SelectionKey> keysToRemove = new ArrayList<SelectionKey>();
		List<SelectionKey> keysToRegister = new ArrayList<SelectionKey>();
		
		Set<SelectionKey> keySet = _lastEvents.keySet();
		for (Iterator<SelectionKey> iterator = keySet.iterator(); iterator.hasNext();) {
			SelectionKey selectionKey = iterator.next();
			Long lastEvent = _lastEvents.get(selectionKey);
			
			// Example: lastEvent 5000, now 14000 gives 15000 > 14000, so this key and every later
			// one are recent and the walk stops.
			if  ((lastEvent + NOTIFY_OLD_EVENT_PERIOD_MS) > now) {
				/**
				 * All further registered keys (at the end of the linked hash map) will be more recent
				 */
				break;
			} else if (!selectionKey.isValid()) {
				// Collected and removed after the walk, since removing from the map while
				// iterating its key set would break the iterator.
				keysToRemove.add(selectionKey);
				continue;
			}
			
			log.trace("+++ Examining key: {0} with lastEvent: {1}", selectionKey, lastEvent);
			if ((selectionKey.interestOps() & SelectionKey.OP_READ) != 0) {
				
				boolean readable = selectionKey.isReadable();
				
				Object att =selectionKey.attachment();
				assert(att instanceof ISelectionOperation) : "Each SelectionKey must have an ISelectionOperation attached";
				
				ISelectionOperation op = (ISelectionOperation) att;
				if (op != null) {
					
					try {
						
						log.trace("+++ Manually invoking {0} for key {1}. Readable: {2}.", op, selectionKey, readable);
						// Remove first and register after!
						keysToRegister.add(selectionKey);
						op.performSelectionOperation(selectorCtx, selectionKey);
					} catch (Exception e) {
						log.trace("+++ Exception: {0}", e.getMessage());
					}
				}
			}			 
		}
		
		for (Iterator<SelectionKey> iterator = keysToRemove.iterator(); iterator.hasNext();) {
			SelectionKey selectionKey = iterator.next();
			_lastEvents.remove(selectionKey);
		}
		
		for (Iterator<SelectionKey> iterator = keysToRegister.iterator(); iterator.hasNext();) {
			SelectionKey selectionKey = iterator.next();
			registerEvent(selectionKey, now);
		}	    
	}
	
	private void releaseOldEvents() {
		// Release old
		long now = System.currentTimeMillis();
		// Pops from the head until the first entry still inside the window; for example, an entry
		// at 500 with now 1400 gives 1500 > 1400 and is put back.
		while ((!_eventList.isEmpty())) {
			
			// Get head
			Pair<Long, SelectionKey> head = _eventList.removeFirst();
			long time = head.getFirst().longValue();
			if (time + TRACKING_PERIOD_MS > now) {
				// Too early to be deleted
				_eventList.addFirst(head);
				break;
			}
			
			// Remove
			SelectionKey key = head.getSecond();
			Integer count = _eventCounts.get(key);
			assert(count != null);
			
			// Dropping zero counts keeps quiet keys from lingering in the count map.
			int newCount = count - 1;
			if (newCount > 0) {
				_eventCounts.put(key, newCount);
			} else {
				_eventCounts.remove(key);
			}
		}
	}
	
}
