/*
 * Runs one selector loop: each pass waits up to ten seconds for ready keys and hands every valid
 * ready key to the ISelectionOperation attached to it. After that it asks the connection tracker
 * to close old connections and the event tracker to re-drive idle read keys. The EventNotifier's
 * processed flag is cleared before each operation and read after it. A key whose operations fire
 * without setting that flag more than 25 times within the event tracker's one-second window is
 * closed. Channel closes all go through closeSelectionKey, which spares server accept keys and
 * sends a CLOSE event for socket channels.
 */
package com.vmware.consoleproxy.async;

import com.vmware.consoleproxy.async.impl.ConnectionTracker;
import com.vmware.consoleproxy.async.impl.EventNotifier;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.NDC;
import org.springframework.osgi.service.importer.ServiceProxyDestroyedException;

public class EventDispatcher implements Runnable {

	private static final Logger log = LoggerHelper.getLogger(EventDispatcher.class.getName());
	
	/**
	 * 10 seconds 
	 */
	private static final int TIMEOUT = 10000; 
	
	/**
	 * 25 events per second should be considered a critical load
	 */
	private static final int CRITICAL_COUNT = 25; 
	
	private final EventTracker _eventTracker;
	private final ConnectionTracker _connectionTracker;
	private final SelectorContext _selectorCtx;
	
	public EventDispatcher() throws IOException {
		// Builds each collaborator itself, so no caller holds the notifier or trackers this loop
		// uses.
		this(new SelectorContext(), new EventNotifier(), new EventTracker(), new ConnectionTracker(null));
	}

	public EventDispatcher(EventNotifier eventNotifier,
						EventTracker eventTracker,
						ConnectionTracker connectionTracker) throws IOException {
		this(new SelectorContext(), eventNotifier, eventTracker, connectionTracker);
	}

	public EventDispatcher(SelectorContext selCtx,
						EventNotifier eventNotifier,
						EventTracker eventTracker,
						ConnectionTracker connectionTracker) {
		_selectorCtx = selCtx;
		// The same notifier instance is wired into the selector context and the connection
		// tracker, so both report through one object.
		_selectorCtx.setEventNotifier(eventNotifier);
		_selectorCtx.setConnectionTracker(connectionTracker);
		
		_eventTracker = eventTracker;
		_connectionTracker = connectionTracker;
		_connectionTracker.setEventNotifier(eventNotifier);
	}
	
	public SelectorContext getSelectorContext() {
		return _selectorCtx;
	}
	
	@Override
	public void run() {
		
		assert (_selectorCtx != null);
		_selectorCtx.setSelectorThread(Thread.currentThread());
		
		NDC.clear();
		
		// Thread.interrupted also clears the flag; the loop ends only on interruption, because
		// every exception raised within a pass is logged and swallowed below.
		while (!Thread.interrupted()) {
			
			try {
				// The timeout bounds each wait, so the old-connection and idle-key checks below
				// still run about every ten seconds when no traffic arrives.
				int selected = _selectorCtx.select(TIMEOUT);
				if(log.isTraceEnabled()) {
					log.trace("[CP] Number of selected keys: {0}  Total number of keys: {1}",selected, _selectorCtx.keys().size());
				}
				Set<SelectionKey> selectedKeys = _selectorCtx.selectedKeys();
										
				processKeys(selectedKeys);
				
				_connectionTracker.closeOldConnections();
				
				_eventTracker.notifyOldReadKeys(_selectorCtx);
			} catch (ServiceProxyDestroyedException e) {
				// Assume: osgi is shutting down
				log.trace(e, "[CP] ServiceProxyDestroyedException");
			} catch (CancelledKeyException e) {
				log.debug(e, "[CP] CancelledKeyException");
			} catch (Throwable e) {
				log.warn(e, "[CP] An exception occurred during the select operation");
			}
		}
		
		NDC.remove();
	}
	

	private void processKeys(Set<SelectionKey> selectedKeys) {
		
		Iterator<SelectionKey> iterator = selectedKeys.iterator();
        while (iterator.hasNext()) {
            SelectionKey selectionKey = iterator.next();
            
            // The selector never removes entries from its selected-key set itself, so a key that
            // is skipped must still be removed or it would be seen again on the next pass.
            if (!selectionKey.isValid() || selectionKey.readyOps() == 0) {
            	iterator.remove();
            	
            	continue;
            }
            
            Channel ch = selectionKey.channel();
            log.trace("[CP] Event {0} on channel: {1}",selectionKey.readyOps(), ch);
            
            Object att =selectionKey.attachment();
            assert(att instanceof ISelectionOperation) : "Each SelectionKey must have an ISelectionOperation attached";
            
            ISelectionOperation op = (ISelectionOperation)att;
            
            // Assertions are usually disabled at run time; a null attachment then reaches this
            // check and is only logged and dropped.
            if (op != null) {
            	handleOperation(iterator, selectionKey, ch, op);
            } else {
                log.warn("[CP] SelectionKey w/o ISelectionOperation: {0}", selectionKey);
            	iterator.remove();
            }

        }
	}

	private void handleOperation(Iterator<SelectionKey> iterator, SelectionKey selectionKey, Channel ch, ISelectionOperation op) {
		try {
			
			log.trace("[CP] Executing {0}", op);
			EventNotifier eventNotifier = _selectorCtx.getEventNotifier();
			// Cleared before the call so that the flag read afterwards reflects only this
			// operation.
			eventNotifier.clearProcessedFlag();
			boolean handled = op.performSelectionOperation(_selectorCtx, selectionKey);
			iterator.remove();

			_eventTracker.registerEvent(selectionKey);
			
			boolean eventProcessed = eventNotifier.getProcessedFlag();
			if (!eventProcessed) {
				// The count covers this key's events in the last second; for example, a 26th
				// unprocessed firing within 1000 ms gives 26 > 25 and closes the channel.
				int count = _eventTracker.trackEvent(selectionKey);
				boolean warn = (count > CRITICAL_COUNT);
				if (warn) {
					log.warn("[CP] The selection key {0} has been invoked a critical number of times. Closing.", selectionKey);
					closeSelectionKey(selectionKey);
				}
			}
			
			// A key already closed above is not closed, nor its CLOSE notified, again.
			if (!handled && ch.isOpen()) {
				log.trace("[CP] Event not handled. Closing {0}.", ch);
				closeSelectionKey(selectionKey);
			}
			
		} catch (CancelledKeyException e) {
			log.trace(e, "[CP] A CancelledKeyException exception occurred during the execution of an ISelectionOperation");
			closeSelectionKey(selectionKey);
		} catch (IllegalStateException e) {
			log.error(e, "[CP] BUG: An IllegalStateException exception occurred during the execution of an ISelectionOperation");
			closeSelectionKey(selectionKey);
		} catch (RuntimeException e) {
			// An EventExecutionException, whether thrown directly or as the target of an
			// InvocationTargetException cause, is only traced and leaves the channel open; any
			// other runtime exception closes it.
			if (e instanceof EventExecutionException || 
				(e.getCause() instanceof InvocationTargetException && 
				 ((InvocationTargetException) e.getCause()).getTargetException() instanceof EventExecutionException)) {
				log.trace("[CP] EventExecutionException");
			} else {
				log.warn(e, "[CP] =An exception occurred during the execution of an ISelectionOperation");
				closeSelectionKey(selectionKey);
			}
		} catch (Throwable e) {
			log.warn(e, "[CP] An exception occurred during the execution of an ISelectionOperation");
			closeSelectionKey(selectionKey);
		}
	}
	
	/**
	 * Closes the key's channel unless the key belongs to the listening socket; closing a
	 * selectable channel also cancels its keys.
	 */
	private void closeSelectionKey(SelectionKey selectionKey) {
		/**
		 * Don't really close the Server Channel
		 */
		if (!isServerSelectionKey(selectionKey)) {
			Channel ch = selectionKey.channel();
			
			// CLOSE is notified for socket channels on all three paths: after a normal close,
			// after an IOException (then returning), and before rethrowing any other Throwable.
			try {
				ch.close();
			} catch (IOException e) {
				
				if(ch != null && ch instanceof SocketChannel){
					try{
						_selectorCtx.getEventNotifier().notifyEvent(null, EventType.CLOSE, ch);
					} catch(Exception _e) {
						log.warn("Failed to notify for CLOSE event.", _e);
					}
				}
				
				return;
			} catch (Throwable e) {
				
				if(ch != null && ch instanceof SocketChannel){
					try{
						_selectorCtx.getEventNotifier().notifyEvent(null, EventType.CLOSE, ch);
					} catch(Exception _e) {
						log.warn("Failed to notify for CLOSE event.", _e);
					}
				}
				
				throw e;
			}
	
			if(ch != null && ch instanceof SocketChannel){
				try{
					_selectorCtx.getEventNotifier().notifyEvent(null, EventType.CLOSE, ch);
				} catch(Exception _e) {
					log.warn("Failed to notify for CLOSE event.", _e);
				}
			}
			
		}
	}
	
	private boolean isServerSelectionKey(SelectionKey selectionKey) {
    	
        // Server keys are valid keys interested in OP_ACCEPT but not OP_READ; for example,
        // interest 16 is a server key, while 17 or any invalid key is not, so its channel gets
        // closed.
        return (selectionKey.isValid())
            && ((selectionKey.interestOps() & SelectionKey.OP_ACCEPT)
                == SelectionKey.OP_ACCEPT)
            && ((selectionKey.interestOps() & SelectionKey.OP_READ)
                == 0);        
    }
}
