/*
 * Single-shot step that raises a CONFIG event and then calls the proxy context's notification
 * target, closing the whole proxy context when no target is set. It always returns false, so in a
 * serial chain the next operation runs at once in the same selector callback.
 */
package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.INotificationTarget;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * Operation notifying the notification target of the proxy context.
 */
public class NotifyOperation implements ISelectionOperation {

	private static final Logger log = LoggerHelper.getLogger(NotifyOperation.class.getName());

	private final ProxyContext _proxyContext;

	/**
	 * Constructs a new instance of this class given a proxy context.
	 * 
	 * @param proxyContext The proxy context
	 */
	public NotifyOperation(final ProxyContext proxyContext) {
		_proxyContext = proxyContext;
	}

	@Override
	public boolean performSelectionOperation(
			final SelectorContext selCtx, final SelectionKey key)
	throws IOException {
		
		log.trace("ENTERING {0} {1}", "NotifyOperation", "performSelectionOperation");
		selCtx.getEventNotifier().notifyEvent(selCtx, EventType.CONFIG, key.channel());
		INotificationTarget notificationTarget = _proxyContext.getNotificationTarget();
		if (notificationTarget != null) {
			notificationTarget.notifyOperation();
		} else {
			log.error("NotifyOperation: Cannot find notification target in {0}", _proxyContext);
			_proxyContext.close();
		}
		// False on both paths, including after the context was closed, so this step never stays
		// current.
		return false;
	}

}
