/*
 * Builds the nonblocking socket channels and the serial chains of selection operations that drive
 * both legs of a proxied console connection. initServerChannel takes an already accepted channel,
 * wraps it in an AuthdContext and registers one chain that reads the AUTHD header, replies,
 * switches to SSL, reads the login, tunnels AUTHD traffic and then relays bytes blindly.
 * initClientChannel does the same for an outbound channel, opened with createSocketChannel,
 * linking it to the source context as its peer. Subclasses supply the SSL establishment operation,
 * and may replace the login transfer.
 */
package com.vmware.consoleproxy.async.impl.factory;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.ISocketChannelFactory;
import com.vmware.consoleproxy.async.ProxyServerContext;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.ConnectionTracker;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.NioSocketHelper;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.operations.BlindReadWriteTransferOperation;
import com.vmware.consoleproxy.async.impl.operations.CompositeParallelSelectionOperation;
import com.vmware.consoleproxy.async.impl.operations.CompositeSerialSelectionOperation;
import com.vmware.consoleproxy.async.impl.operations.ConnectionOperation;
import com.vmware.consoleproxy.async.impl.operations.EstablishRawConnectionOperation;
import com.vmware.consoleproxy.async.impl.operations.NotifyOperation;
import com.vmware.consoleproxy.async.impl.operations.ReadOperation;
import com.vmware.consoleproxy.async.impl.operations.UpdateRegistrationsOperation;
import com.vmware.consoleproxy.async.impl.operations.WaitOperation;
import com.vmware.consoleproxy.async.impl.operations.WriteOperation;
import com.vmware.consoleproxy.async.impl.ssl.operations.SSLEstablishConnectionOperation;
import com.vmware.consoleproxy.async.impl.ssl.operations.SSLHandshakeOperation;
import com.vmware.consoleproxy.async.impl.ssl.operations.VerifyPeerThumbprintOperation;
import com.vmware.consoleproxy.async.impl.transfer.AuthdContext;
import com.vmware.consoleproxy.async.impl.transfer.AuthdInitialClientTransfer;
import com.vmware.consoleproxy.async.impl.transfer.AuthdLoginServerTransfer;
import com.vmware.consoleproxy.async.impl.transfer.CompleteWriteTransfer;
import com.vmware.consoleproxy.async.impl.transfer.InitialRequestTransfer;
import com.vmware.consoleproxy.async.impl.transfer.Messages;
import com.vmware.consoleproxy.async.impl.transfer.ProxyTransfer;
import com.vmware.consoleproxy.async.impl.transfer.line.AuthdProxyContextTransfer;
import com.vmware.consoleproxy.data.common.Pair;
import com.vmware.vcloud.common.ssl.SslHelper;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;

public abstract class MKSSocketChannelFactory implements ISocketChannelFactory
{

   private static final Logger log = LoggerHelper.getLogger(MKSSocketChannelFactory.class.getName());

   /**
    * Loaded once at class initialization from the Messages bundle; initServerChannel turns it into
    * the expected header bytes using the platform default charset.
    */
   private static final String AUTHD_HEADER = Messages.getString("AUTHD_HEADER");

   /**
    * One helper shared by every client chain, handed to the peer thumbprint check.
    */
   private static final SslHelper SSL_HELPER = new SslHelper();

   // NIO helper to enable socket keep alive
   private static final NioSocketHelper NIO_SOCKET_HELPER = new NioSocketHelper();

   /**
    * Protected so subclasses can reach the server context; it is the context given to every SSL
    * handshake operation built here.
    */
   protected ProxyServerContext proxyServerContext;

   public MKSSocketChannelFactory(ProxyServerContext proxyServerContext)
   {
      this.proxyServerContext = proxyServerContext;
   }

   public ProxyServerContext getProxyServerContext()
   {
      return proxyServerContext;
   }

   /**
    * Opens a channel, switches it to nonblocking mode, reports a CONNECT event carrying the
    * address and channel, and only then starts the connect. In nonblocking mode connect usually
    * returns before the handshake completes, so the channel comes back not yet connected. Building
    * the InetSocketAddress resolves the host name.
    */
   public SocketChannel createSocketChannel(SelectorContext selCtx, String host, int port) throws IOException
   {
      SocketChannel ch = SocketChannel.open();
      ch.configureBlocking(false);

      InetSocketAddress address = new InetSocketAddress(host, port);
      selCtx.getEventNotifier().notifyEvent(selCtx, EventType.CONNECT, new Pair<InetSocketAddress, SocketChannel>(
            address, ch));

      log.debug("Encoded VM Host: " + host);
      ch.connect(new InetSocketAddress(host, port));
      return ch;
   }

   public void initServerChannel(ProxyContext proxyContext) throws IOException
   {
      SelectorContext selCtx = proxyContext.getSelectorContext();
      ChannelContext chanCtx = proxyContext.getSourceChannelContext();
      SocketChannel ch = chanCtx.getSelectableChannel();

      // Enable socket keep-alive to ensure connection is cleaned up after
      // client disappears.
      NIO_SOCKET_HELPER.enableKeepAlive(ch);

      // A fresh ChannelContext wraps the accepted channel with no peer; it is the context whose
      // selection key is set at the end.
      ChannelContext chCtx = new ChannelContext(selCtx.getEventNotifier(), ch, null);
      // The AuthdContext is the state shared by the wait and notify operations, the login transfer
      // and both proxy transfers of this chain.
      AuthdContext authdCtx = new AuthdContext(selCtx, chCtx, getProxyServerContext().getExternalAddress());

      // 1. Accept the incoming connection
      ISelectionOperation connectionOp = new ConnectionOperation();

      // 2. Read and check the AUTHD header
      WaitOperation waitOp = new WaitOperation(authdCtx);
      ISelectionOperation notifyOp = new NotifyOperation(authdCtx);
      // The expected header bytes are compared against what the client sends first.
      InitialRequestTransfer initialRequestTransfer = new InitialRequestTransfer(chCtx, AUTHD_HEADER.getBytes());
      ISelectionOperation initialReadOp = new ReadOperation(chCtx, initialRequestTransfer);

      CompleteWriteTransfer completeWriteTransfer = new CompleteWriteTransfer(chCtx);
      ISelectionOperation completeWriteOp = new WriteOperation(chCtx, completeWriteTransfer);

      // 3. AUTHD login transfer
      AuthdLoginServerTransfer authdLoginServerTransfer = createAuthdTransfer();

      // 4. Read and check the login message
      int destinationPort = proxyContext.getDestinationPort();
      // The destination port must be set before init, which receives the factory itself and this
      // context.
      authdCtx.setDestinationPort(destinationPort);
      authdLoginServerTransfer.init(this, authdCtx);
      ISelectionOperation loginReadOp = new ReadOperation(chCtx, authdLoginServerTransfer);

      // 5. Enable SSL
      SSLEstablishConnectionOperation sslEstablishConnection = createSSLEstablishConnectionOperation();
      // The second argument is false here and true in the client chain, the only difference
      // between the two sides at this step.
      sslEstablishConnection.init(chCtx, false);
      ISelectionOperation sslHandshakeOp = new SSLHandshakeOperation(getProxyServerContext(), chCtx);

      // 6. Parallel AUTHD token tunneling
      ProxyTransfer authdProxyTransfer = new AuthdProxyContextTransfer(authdCtx, true);
      // Later operations use the source context held by authdCtx rather than the local chCtx.
      ChannelContext sourceChannelContext = authdCtx.getSourceChannelContext();
      ISelectionOperation authdReadOp = new ReadOperation(sourceChannelContext, authdProxyTransfer);
      ISelectionOperation authdWriteOp = new WriteOperation(sourceChannelContext, authdProxyTransfer);
      ISelectionOperation[] authdReadWriteOps = new ISelectionOperation[] {authdReadOp, authdWriteOp};

      // The read and write on the AUTHD tunnel run side by side as one step of the serial chain.
      CompositeParallelSelectionOperation authdReadWriteOp = new CompositeParallelSelectionOperation(authdReadWriteOps);

      // 7. Establish connection and wait for destination channel context to be
      // registered
      EstablishRawConnectionOperation rawConnectionOperation = new EstablishRawConnectionOperation(sourceChannelContext);

      // read bidir transfer
      ProxyTransfer proxyTransfer = new ProxyTransfer(authdCtx);
      ISelectionOperation readOp = new ReadOperation(sourceChannelContext, proxyTransfer);
      ISelectionOperation writeOp = new WriteOperation(sourceChannelContext, proxyTransfer);
      ISelectionOperation[] readWriteOps = new ISelectionOperation[] {readOp, writeOp};

      // Created but not added to the operation chain below.
      CompositeParallelSelectionOperation compositeParallelSelectionOperation =
                  new CompositeParallelSelectionOperation(readWriteOps);

      // 8. Read and write transfer data. No further checks are performed to
      // validate the authenticity of the authd tunneling and connect
      // operations.
      BlindReadWriteTransferOperation blindReadWriteTransferOp = new BlindReadWriteTransferOperation(sourceChannelContext);

      // The serial order is set by this array, not by the numbered comments: the login read runs
      // only after the SSL handshake, and notifyOp runs after the raw connection step.
      ISelectionOperation[] ops =
                  new ISelectionOperation[] {connectionOp, initialReadOp, completeWriteOp, sslEstablishConnection,
                     sslHandshakeOp, loginReadOp, waitOp, authdReadWriteOp, rawConnectionOperation, notifyOp,
                     blindReadWriteTransferOp};

      CompositeSerialSelectionOperation compositeOp = new CompositeSerialSelectionOperation(ops);

      // Register the selection operations to the selector
      SelectionKey sourceKey = selCtx.register(ch, ch.validOps(), compositeOp);
      // The key is kept in the same context the chain's read and write operations were built with.
      chCtx.setSelectionKey(sourceKey);
   }

   /**
    * Overridable hook; each server chain gets its own new login transfer.
    */
   public AuthdLoginServerTransfer createAuthdTransfer()
   {
      return new AuthdLoginServerTransfer();
   }

   /**
    * Called once per chain; the result is then initialized here with that chain's channel context.
    */
   public abstract SSLEstablishConnectionOperation createSSLEstablishConnectionOperation();

   /**
    * Sets up the outbound leg of a proxied connection. proxyCtx must be an AuthdContext, since it
    * is cast below and a different type throws ClassCastException.
    */
   public void initClientChannel(SelectorContext selCtx, SocketChannel ch, ProxyContext proxyCtx, byte[] initialRequest)
               throws IOException
   {
      // Enable socket keep-alive to ensure the connection is cleaned up
      NIO_SOCKET_HELPER.enableKeepAlive(ch);

      // Add the new connection to connection tracker in order to remember
      // that it belongs to this instance of proxy server.
      ConnectionTracker connectionTracker = selCtx.getConnectionTracker();
      // The tracker records which proxy context owns this channel before any operation is
      // registered for it.
      connectionTracker.addNewConnection(ch, proxyCtx);

      // Auth client: connect and send AUTHD
      ChannelContext destinationChannelContext = new ChannelContext(selCtx.getEventNotifier(), ch, null);
      proxyCtx.setDestinationChannelContext(destinationChannelContext);

      ChannelContext sourceChannelContext = proxyCtx.getSourceChannelContext();
      // Only the destination side is given a peer here.
      destinationChannelContext.setPeer(sourceChannelContext);

      AuthdContext authdContext = (AuthdContext) proxyCtx;
      // The second argument is false, where the server chain passes true for its tunnel transfer.
      AuthdProxyContextTransfer authdProxyTransfer = new AuthdProxyContextTransfer(authdContext, false);

      ISelectionOperation connectionOp = new ConnectionOperation();
      AuthdInitialClientTransfer initialAuthdClientTransfer = new AuthdInitialClientTransfer(destinationChannelContext);
      ISelectionOperation initialOp = new ReadOperation(destinationChannelContext, initialAuthdClientTransfer);

      ISelectionOperation notifyOp = new NotifyOperation(proxyCtx);
      WaitOperation waitOp = new WaitOperation(proxyCtx);
      SSLEstablishConnectionOperation sslEstablishConnection = createSSLEstablishConnectionOperation();
      // Unlike the server side, this init also passes a protocol name and a further flag.
      sslEstablishConnection.init(destinationChannelContext, true, "SSLv3", true);
      ISelectionOperation sslHandshakeOp = new SSLHandshakeOperation(getProxyServerContext(), destinationChannelContext);

      // Runs right after the handshake, so the peer certificate is checked against proxyCtx before
      // any notify or tunnel step.
      ISelectionOperation verifyPeerThumbprintOp =
                  new VerifyPeerThumbprintOperation(proxyCtx, destinationChannelContext, SSL_HELPER);

      IDataTransfer initialClientTransfer = new InitialRequestTransfer(destinationChannelContext, initialRequest);
      // This read is registered on the source context but its transfer is built from the
      // destination context and the caller's initialRequest bytes, carrying those bytes between
      // the two legs.
      ISelectionOperation initialReadOp = new ReadOperation(sourceChannelContext, initialClientTransfer);

      ISelectionOperation authdReadOp = new ReadOperation(destinationChannelContext, authdProxyTransfer);
      ISelectionOperation authdWriteOp = new WriteOperation(destinationChannelContext, authdProxyTransfer);
      // Only the client tunnel adds an operation that updates registrations, run in parallel with
      // its read and write.
      ISelectionOperation authdUpdateOp = new UpdateRegistrationsOperation(authdProxyTransfer);
      ISelectionOperation[] authdReadWriteOps = new ISelectionOperation[] {authdReadOp, authdWriteOp, authdUpdateOp};

      CompositeParallelSelectionOperation authdReadWriteOp = new CompositeParallelSelectionOperation(authdReadWriteOps);

      // 7. Establish connection and wait for destination channel context to be
      // registered
      EstablishRawConnectionOperation establishRawConnectionOperation =
                  new EstablishRawConnectionOperation(destinationChannelContext);

      // 8. Read and write transfer data. No further checks are performed to
      // validate the authenticity of the authd tunneling and connect
      // operations.
      BlindReadWriteTransferOperation blindReadWriteTransferOp =
                  new BlindReadWriteTransferOperation(destinationChannelContext);

      // The notify happens before the tunnel starts and the wait comes just before blind relaying,
      // mirroring the server chain's placement of wait before its tunnel.
      List<ISelectionOperation> ops =
                  Arrays.asList(new ISelectionOperation[] {connectionOp, initialOp, sslEstablishConnection,
                     sslHandshakeOp, verifyPeerThumbprintOp, notifyOp, initialReadOp, authdReadWriteOp,
                     establishRawConnectionOperation, waitOp, blindReadWriteTransferOp});
      CompositeSerialSelectionOperation compositeOp = new CompositeSerialSelectionOperation(ops);

      // Register the selection operations to the selector
      SelectionKey key = selCtx.register(ch, ch.validOps(), compositeOp);
      // The key belongs to the destination context, which was already stored in proxyCtx and wired
      // to the source as its peer.
      destinationChannelContext.setSelectionKey(key);
   }
}
