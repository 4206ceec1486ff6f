package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.ISocketChannelFactory;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * One-shot step on the source side: opens the connection to a fixed destination through the
 * factory and registers it as the destination of the proxy context, then returns false. Without a
 * host given, the destination host and port of the proxy context are used.
 */
public class InitiateFixedClientConnectionOperation implements ISelectionOperation {

	private static final Logger log = LoggerHelper.getLogger(InitiateFixedClientConnectionOperation.class.getName());

	private final ProxyContext _proxyContext;
	private final ISocketChannelFactory _factory;
	private final String _host;
	private final int _port;

	public InitiateFixedClientConnectionOperation(final ProxyContext proxyContext,
			final ISocketChannelFactory factory) {
		this(proxyContext, factory, null, 0);
	}

	public InitiateFixedClientConnectionOperation(final ProxyContext proxyContext,
			final ISocketChannelFactory factory, final String host, final int port) {
		_proxyContext = proxyContext;
		_factory = factory;
		_host = host;
		_port = port;
	}

	@Override
	public boolean performSelectionOperation(final SelectorContext selCtx, final SelectionKey key)
	throws IOException {
		String host = _host;
		int port = _port;
		if (host == null) {
			host = _proxyContext.getDestinationHostName();
			port = _proxyContext.getDestinationPort();
		}
		log.trace("Connecting {0} to {1}:{2}", _proxyContext, host, port);
		SocketChannel ch = _factory.createSocketChannel(selCtx, host, port);
		_factory.initClientChannel(selCtx, ch, _proxyContext, null);
		return false;
	}
}
