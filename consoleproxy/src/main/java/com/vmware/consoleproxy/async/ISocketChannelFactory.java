package com.vmware.consoleproxy.async;

import com.vmware.consoleproxy.async.impl.ProxyContext;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Builds the operation chains of the channels of a proxied connection: the accepted (server) side
 * and the outbound (client) side.
 */
public interface ISocketChannelFactory {

	/**
	 * Opens a non-blocking channel and starts connecting it to host:port
	 * @return the channel, possibly not connected yet
	 * @throws IOException
	 */
	public SocketChannel createSocketChannel(SelectorContext selCtx, String host, int port) throws IOException;

	/**
	 * Registers the accepted channel of the proxy context with its operation chain
	 * @throws IOException
	 */
	public void initServerChannel(ProxyContext proxyContext) throws IOException;

	/**
	 * Registers an outbound channel as the destination of the proxy context
	 * @param initialRequest data to send first to the destination, may be null
	 * @throws IOException
	 */
	public void initClientChannel(SelectorContext selCtx, SocketChannel ch, ProxyContext proxyCtx,
			byte[] initialRequest) throws IOException;
}
