package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * First step on the destination side of a plain forwarding chain, once connected. The destination
 * needs no introduction there, so this one-shot step only marks the point and returns false, letting
 * a serial composite go on with the next operation in the same call.
 */
public class InitialClientTalk implements ISelectionOperation {

	private static final Logger log = LoggerHelper.getLogger(InitialClientTalk.class.getName());

	private final ProxyContext _proxyContext;

	public InitialClientTalk(final ProxyContext proxyContext) {
		_proxyContext = proxyContext;
	}

	@Override
	public boolean performSelectionOperation(final SelectorContext selCtx, final SelectionKey key)
	throws IOException {
		log.trace("ENTERING {0} {1} {2}", "InitialClientTalk", "performSelectionOperation", _proxyContext);
		return false;
	}
}
