/*
 * Finishes a non-blocking connect on the socket behind the key and tells the serial chain when it
 * may move on: it returns true while the connect is pending and false once it completed or failed
 * with ConnectException. A CONFIG event is raised on every call, before finishConnect.
 */
package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Operation handling the connection process of a selection context. To be invoked
 * for the selection key when connection is established.
 */
public class ConnectionOperation implements ISelectionOperation {

private static final Logger log = LoggerHelper.getLogger(ConnectionOperation.class.getName());

	@Override
	public boolean performSelectionOperation(final SelectorContext sel, final SelectionKey key)
	throws IOException {

		log.trace("ENTERING {0} {1}", "ConnectionOperation", "performSelectionOperation");
		assert key.channel() instanceof SocketChannel;
		boolean complete = false;
		final SocketChannel ch = (SocketChannel)key.channel();

		log.trace("ConnectionOperation.performSelectionOperation with {0}", ch.socket().getInetAddress());
		try {
			sel.getEventNotifier().notifyEvent(sel, EventType.CONFIG, key.channel());
			final boolean connected = ch.finishConnect();
			log.trace("Socket {0} Connected: {1}", ch, connected);

			// On success all interest bits are cleared so the key stops reporting connect
			// readiness; the next chained step still runs in this same callback because false is
			// returned.
			if (connected && key.isValid()) {
				key.interestOps(0);
				complete = true;
			}
		} catch (final ConnectException e) {
			// A ConnectException is logged and counted as complete instead of being thrown; other
			// IOExceptions from finishConnect propagate to the caller.
			complete = true;
			log.debug(e, "Cannot establish connection");
		}
		
		return !complete;
	}

}
