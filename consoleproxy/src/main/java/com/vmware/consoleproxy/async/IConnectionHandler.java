package com.vmware.consoleproxy.async;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Takes over a client channel just accepted by a listener.
 */
public interface IConnectionHandler {

	/**
	 * Sets up the handling of an accepted client channel
	 * @param sel the selector context the channel is to be registered with
	 * @param clientChannel the accepted channel
	 * @throws IOException
	 */
	public void handleClientChannel(SelectorContext sel, SocketChannel clientChannel) throws IOException;
}
