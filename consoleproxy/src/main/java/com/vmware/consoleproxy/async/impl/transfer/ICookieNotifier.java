package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.impl.BufferContext;

/**
 * Listener that is handed a cookie found in a buffer.
 */
public interface ICookieNotifier {
	/**
	 * offset and len mark where the cookie lies within buf.
	 */
	public void handleCookie(BufferContext buf, int offset, int len);
}
