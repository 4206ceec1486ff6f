/*
 * Sets up both ends of a proxied connection on the selector. Each method wraps a socket channel in
 * an SSL channel from the shared factory, builds a ChannelContext for it, and registers the socket
 * with a CompositeSerialSelectionOperation that runs its steps one after another as the selector
 * fires. initServerChannel chains connect, SSL handshake, an initial exchange through
 * InitialServerTransfer, a wait, and then steady read/write through an HttpProxyTransfer held by a
 * new AuthdContext. initClientChannel needs a proxy context whose transfer is that
 * HttpProxyTransfer; it adds a destination context linked to the source, then thumbprint
 * verification, a version exchange, forwarding of the initial request and a notification before
 * steady traffic.
 */
package com.vmware.consoleproxy.async.impl.factory;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.ProxyServerContext;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.NioSocketHelper;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.operations.CompositeParallelSelectionOperation;
import com.vmware.consoleproxy.async.impl.operations.CompositeSerialSelectionOperation;
import com.vmware.consoleproxy.async.impl.operations.ConnectionOperation;
import com.vmware.consoleproxy.async.impl.operations.NotifyOperation;
import com.vmware.consoleproxy.async.impl.operations.ReadOperation;
import com.vmware.consoleproxy.async.impl.operations.UpdateRegistrationsOperation;
import com.vmware.consoleproxy.async.impl.operations.WaitOperation;
import com.vmware.consoleproxy.async.impl.operations.WriteOperation;
import com.vmware.consoleproxy.async.impl.ssl.ISecureNioChannel;
import com.vmware.consoleproxy.async.impl.ssl.SecureNioChannelFactory;
import com.vmware.consoleproxy.async.impl.ssl.operations.SSLHandshakeOperation;
import com.vmware.consoleproxy.async.impl.ssl.operations.VerifyPeerThumbprintOperation;
import com.vmware.consoleproxy.async.impl.transfer.AuthdContext;
import com.vmware.consoleproxy.async.impl.transfer.InitialHttpTransfer;
import com.vmware.consoleproxy.async.impl.transfer.InitialServerTransfer;
import com.vmware.consoleproxy.async.impl.transfer.VersionHttpTransfer;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpProxyTransfer;
import com.vmware.vcloud.common.ssl.SslHelper;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

/**
 * Socket channel factory for establishing VC specific proxy channel.
 */
public class VCSocketChannelFactory extends SSLSocketChannelFactory {
	
	public static final Logger log = LoggerHelper.getLogger(InitialServerTransfer.class.getName());
	/**
	 * Shared by every client chain and handed to each VerifyPeerThumbprintOperation built in
	 * initClientChannel.
	 */
	private static final SslHelper SSL_HELPER = new SslHelper();
	/**
	 * Used here only to turn on TCP keep-alive for each raw socket before it is wrapped in SSL.
	 */
	private static final NioSocketHelper NIO_SOCKET_HELPER = new NioSocketHelper();

	/**
	 * Constructs a new instance of this class given SSL context and proxy context.
	 * 
	 * @param secureChannelFactory
	 *          The SecureNioChannelFactory containing SSL context
	 * @param proxyServerContext
	 *          The proxy server context for the channel
	 */
	public VCSocketChannelFactory(final SecureNioChannelFactory secureChannelFactory,
			final ProxyServerContext proxyServerContext) {
		super(secureChannelFactory, proxyServerContext);
	}
	
	@Override
	public void initServerChannel(final ProxyContext proxyContext) throws IOException {

		log.trace("ENTERING {0} {1}", this.getClass().getName(), "initServerChannel");
		final SelectorContext selCtx = proxyContext.getSelectorContext();

		final ChannelContext chanCtx = proxyContext.getSourceChannelContext();

		final SocketChannel ch = chanCtx.getSelectableChannel();
		
		NIO_SOCKET_HELPER.enableKeepAlive(ch);

		try {
			// The third argument is false here and true in initClientChannel; the SSL channel
			// wraps ch, but ch itself is what gets registered with the selector below.
			final ISecureNioChannel sslCh = _secureChannelFactory.establishSSLConnection(
					selCtx, ch, false);
			final ChannelContext chCtx = new ChannelContext(selCtx.getEventNotifier(), sslCh, null);

			// A fresh AuthdContext built around chCtx is used from here on: every operation below
			// takes its source context from proxyCtx, and the incoming proxyContext only supplies
			// the selector and the raw channel.
			final ProxyContext proxyCtx = new AuthdContext(selCtx, chCtx, null);
			final HttpProxyTransfer proxyTransfer = createHttpProxyTransfer();
			
			// Both transfers are initialised before the chain that drives them is registered, so
			// none of the operations can run against an uninitialised transfer.
			proxyTransfer.init(proxyCtx);

			final InitialServerTransfer initialServerTransfer = createInitialServerTransfer();
			initialServerTransfer.init(this, proxyCtx);
			
			final ISelectionOperation connectionOp = new ConnectionOperation();
			final ISelectionOperation initialReadOp = new ReadOperation(proxyCtx.getSourceChannelContext(), initialServerTransfer);
			final ISelectionOperation initialWriteOp = new WriteOperation(proxyCtx.getSourceChannelContext(), initialServerTransfer);
			final ISelectionOperation[] initialReadWriteOps = {initialReadOp, initialWriteOp};
		    // Read and write of the initial exchange run together on each callback; because the
		    // pair returns true only when both do, the serial chain leaves it as soon as either
		    // one returns false.
		    final CompositeParallelSelectionOperation initialReadWriteOp = new CompositeParallelSelectionOperation(initialReadWriteOps);
			final WaitOperation waitOp = new WaitOperation(proxyCtx);
			final ISelectionOperation sslHandshakeOp = new SSLHandshakeOperation(
					getProxyServerContext(), chCtx);

			final ISelectionOperation readOp = new ReadOperation(proxyCtx.getSourceChannelContext(), proxyTransfer);
			final ISelectionOperation writeOp = new WriteOperation(proxyCtx.getSourceChannelContext(), proxyTransfer);
			final ISelectionOperation[] readWriteOps = {readOp, writeOp};
		    final CompositeParallelSelectionOperation readWriteOp = new CompositeParallelSelectionOperation(readWriteOps);

		    // Order matters: a step stays current while it returns true, and the chain moves to
		    // the next step in the same callback once it returns false, so the handshake starts
		    // only after ConnectionOperation finishes and the HttpProxyTransfer pair runs only
		    // after the wait step gives way.
		    final ISelectionOperation[] ops = {connectionOp, sslHandshakeOp, initialReadWriteOp, waitOp, readWriteOp};
			final ISelectionOperation compositeOp = new CompositeSerialSelectionOperation(ops);

			// For a socket channel validOps() is OP_CONNECT, OP_READ and OP_WRITE, so every kind
			// of readiness reaches the chain at first; the chain is passed in with the
			// registration as the key's operation.
			final SelectionKey sourceKey = selCtx.register(ch, ch.validOps(), compositeOp);
			// Stored only after registration because the key exists only once register returns.
			chCtx.setSelectionKey(sourceKey);
		} catch (final GeneralSecurityException e) {
			log.debug(e, "Security Exception while establishing SSL channel");
			// Callers see only IOException; the cause is flattened into message text, so its stack
			// trace survives only in the debug log above.
			throw new IOException(e.toString());
		}
	}

	/**
	 * Called once per initServerChannel; a subclass can override it to supply a different initial
	 * transfer.
	 */
	public InitialServerTransfer createInitialServerTransfer() {
		return new InitialServerTransfer();
	}

	/**
	 * Called once per initServerChannel, and its result is also what initClientChannel later casts
	 * the context's transfer to.
	 */
	public HttpProxyTransfer createHttpProxyTransfer() {
		return new HttpProxyTransfer(); 
	}

	@Override
	public void initClientChannel(
			final SelectorContext selCtx, final SocketChannel ch,
			ProxyContext proxyCtx, final byte[] initialRequest) throws IOException {
		
		log.trace("ENTERING {0} {1}", this.getClass().getName(), "initClientChannel");
		
		NIO_SOCKET_HELPER.enableKeepAlive(ch);
		
		try {
			ISecureNioChannel sslCh = _secureChannelFactory.establishSSLConnection(
					selCtx, ch, true);
			
			ChannelContext destinationChannelContext = new ChannelContext(
					selCtx.getEventNotifier(), sslCh, null);
			
			// Attaching the destination to the existing proxy context lets the already built
			// source side reach it; setPeer below links the destination back to the source.
			proxyCtx.setDestinationChannelContext(destinationChannelContext);
			final ChannelContext sourceChannelContext = proxyCtx.getSourceChannelContext();
			
			destinationChannelContext.setPeer(sourceChannelContext);

			// Requires the context's transfer to be an HttpProxyTransfer; any other type fails
			// here with ClassCastException before anything is registered.
			final HttpProxyTransfer proxyTransfer = (HttpProxyTransfer)proxyCtx.getProxyTransfer();
			proxyTransfer.startObservation();
			
			final ISelectionOperation connectionOp = 
				new ConnectionOperation();

			final VersionHttpTransfer versionHttpTransfer = new VersionHttpTransfer(proxyCtx, destinationChannelContext);
			final ISelectionOperation versionReadOp = 
				new ReadOperation(destinationChannelContext, versionHttpTransfer);
			final ISelectionOperation versionWriteOp = 
				new WriteOperation(destinationChannelContext, versionHttpTransfer);

	        final ISelectionOperation[] versionReadWriteOps = {versionReadOp, versionWriteOp};
		    final CompositeParallelSelectionOperation versionReadWriteOp = new CompositeParallelSelectionOperation(versionReadWriteOps);

			// During this step bytes move from source to destination: the read side uses the
			// source context and the write side the destination context, both sharing one transfer
			// built from the source-to-destination half of the proxy transfer and the already
			// received initialRequest.
			final IDataTransfer initialClientTransfer = new InitialHttpTransfer(proxyTransfer.getSourceDestTransfer(), initialRequest);
			final ISelectionOperation initialReadOp = new ReadOperation(proxyCtx.getSourceChannelContext(), initialClientTransfer);
			final ISelectionOperation initialWriteOp = new WriteOperation(destinationChannelContext, initialClientTransfer);
	        final ISelectionOperation[] initialReadWriteOps = {initialReadOp, initialWriteOp};
		    final CompositeParallelSelectionOperation initialReadWriteOp = new CompositeParallelSelectionOperation(initialReadWriteOps);

			// NotifyOperation always returns false, so it runs once and the chain moves straight
			// on to the steady read/write step in the same callback.
			final ISelectionOperation notifyOp = new NotifyOperation(proxyCtx);
			
			final ISelectionOperation sslHandshakeOp = 
				new SSLHandshakeOperation(getProxyServerContext(), destinationChannelContext);

			// Placed right after the handshake so the peer certificate is checked before the
			// version exchange or any request bytes are sent.
			final ISelectionOperation verifyPeerThumbprintOp = 
				new VerifyPeerThumbprintOperation(proxyCtx, destinationChannelContext, SSL_HELPER);

			final ISelectionOperation updateOp = 
                new UpdateRegistrationsOperation(proxyTransfer);
			final ISelectionOperation readOp = 
				new ReadOperation(destinationChannelContext, proxyTransfer);
			final ISelectionOperation writeOp = 
				new WriteOperation(destinationChannelContext, proxyTransfer);
			// Unlike the server side, the steady phase also runs an UpdateRegistrationsOperation
			// for the proxy transfer on every callback.
			final ISelectionOperation[] readWriteOps = {readOp, writeOp, updateOp};
		    final CompositeParallelSelectionOperation readWriteOp = new CompositeParallelSelectionOperation(readWriteOps);

			final ISelectionOperation[] selectionOperations = {connectionOp, sslHandshakeOp, verifyPeerThumbprintOp, versionReadWriteOp, initialReadWriteOp, notifyOp, readWriteOp};
			final List<ISelectionOperation> ops = Arrays.asList(selectionOperations);
			final ISelectionOperation compositeOp = new CompositeSerialSelectionOperation(ops);

			final SelectionKey key = selCtx.register(ch, ch.validOps(),
					compositeOp);

			// The key belongs to the client socket ch, so it is stored on the destination context
			// rather than the source.
			destinationChannelContext.setSelectionKey(key);
		} catch (final GeneralSecurityException e) {
			log.debug(e, "Security Exception while establishing SSL channel");
			throw new IOException(e.toString());
		}	
	}

}
