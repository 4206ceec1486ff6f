package com.vmware.consoleproxy.async;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * Implements an operations related to NIO selection key (i.e. OP_CONNECT, OP_ACCEPT, OP_READ, OP_WRITE operation)
 *
 */
public interface ISelectionOperation {

	/**
	 * This is the logic executed when the event associated with the selection key occurs
	 * @param selectorCtx the execution context on which the operation is performed
	 * @param key the selection key of the specific channel
	 * @return true if handled
	 * @throws IOException
	 */
	public boolean performSelectionOperation(SelectorContext selectorCtx, SelectionKey key) throws IOException;

}
