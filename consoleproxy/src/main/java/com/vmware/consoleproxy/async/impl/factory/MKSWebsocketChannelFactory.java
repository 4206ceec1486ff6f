/*
 * Opens non-blocking TCP channels and builds two serial chains of selection operations for one
 * websocket console session. One chain runs on the browser-facing source channel. It sends the
 * upgrade reply and the handshake payloads taken from the ProxyContext's websocket context, reads
 * the browser's clientInit, and then starts the browser-side transfer. The other chain runs on the
 * outbound channel toward the host. It reads an authd greeting, runs TLS, checks the peer
 * thumbprint, sends the USER, PASS, THUMBPRINT and connect lines, runs TLS again over the raw
 * connection, and then starts the host-side transfer. Both chains hold SynchronizeOperations built
 * on the same ProxyContext, and a subclass supplies the SSL establish operation. Each init method
 * registers its chain with the selector context and stores the resulting key on its channel
 * context.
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
import com.vmware.consoleproxy.async.impl.operations.CompositeParallelSelectionOperation;
import com.vmware.consoleproxy.async.impl.operations.CompositeSerialSelectionOperation;
import com.vmware.consoleproxy.async.impl.operations.ConnectionOperation;
import com.vmware.consoleproxy.async.impl.operations.EstablishRawConnectionOperation;
import com.vmware.consoleproxy.async.impl.operations.ReadOperation;
import com.vmware.consoleproxy.async.impl.operations.WebsocketBrowserTransferOperation;
import com.vmware.consoleproxy.async.impl.operations.WebsocketESXTransferOperation;
import com.vmware.consoleproxy.async.impl.operations.WriteOperation;
import com.vmware.consoleproxy.async.impl.ssl.operations.SSLEstablishConnectionOperation;
import com.vmware.consoleproxy.async.impl.ssl.operations.SSLHandshakeOperation;
import com.vmware.consoleproxy.async.impl.ssl.operations.VerifyPeerThumbprintOperation;
import com.vmware.consoleproxy.async.impl.transfer.AuthdInitialClientTransfer;
import com.vmware.consoleproxy.async.impl.transfer.AuthdLoginServerTransfer;
import com.vmware.consoleproxy.async.impl.transfer.websocket.LineDataTransfer;
import com.vmware.consoleproxy.async.impl.transfer.websocket.SynchronizeOperation;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketDataTransfer;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketHandshakeDataProcessor;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketHandshakeVmxDataProcessor;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketUtils;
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

/**
 * This class provides the relevant implementation of the
 * {@link ISocketChannelFactory} for MKS Websocket sockets.
 * 
 */
public abstract class MKSWebsocketChannelFactory implements
      ISocketChannelFactory {

   private static final Logger log = LoggerHelper
         .getLogger(MKSWebsocketChannelFactory.class.getName());

   /**
    * One shared helper, passed to every VerifyPeerThumbprintOperation this factory creates.
    */
   private static final SslHelper SSL_HELPER = new SslHelper();

   /**
    * Enables TCP keep-alive on both the browser-side channel and the host-side channel.
    */
   private static final NioSocketHelper NIO_SOCKET_HELPER = new NioSocketHelper();

   /**
    * Start of the reply expected after the connect line; see where it is combined with the host
    * thumbprint in initClientChannel.
    */
   private static final String SUCCESS_STATUS = "200 ";

   /**
    * Ends the THUMBPRINT line and the expected connect reply.
    */
   private static final String LINE_END = "\r\n";

   /**
    * The context of the proxy server.
    */
   protected ProxyServerContext proxyServerContext;

   /**
    * Supplies the payload for each browser-side handshake step and is handed to every websocket
    * transfer and to the final browser and host transfer operations.
    */
   private final WebsocketUtils websocketUtils;

   /**
    * Stores both references as given, without null checks; every later init call relies on them.
    */
   public MKSWebsocketChannelFactory(ProxyServerContext proxyServerContext,
         WebsocketUtils websocketUtils) {
      this.proxyServerContext = proxyServerContext;
      this.websocketUtils = websocketUtils;
   }

   /**
    * @see {@link #proxyServerContext}
    */
   public ProxyServerContext getProxyServerContext() {
      return proxyServerContext;
   }

   /**
    * The CONNECT event receives the address and channel pair before connect() is called, so
    * listeners see the channel while it is still unconnected. Building the InetSocketAddress
    * attempts to resolve the host name.
    */
   @Override
   public SocketChannel createSocketChannel(SelectorContext selCtx,
         String host, int port) throws IOException {
      SocketChannel ch = SocketChannel.open();
      ch.configureBlocking(false);
      InetSocketAddress address = new InetSocketAddress(host, port);
      selCtx.getEventNotifier().notifyEvent(selCtx, EventType.CONNECT,
            new Pair<InetSocketAddress, SocketChannel>(address, ch));
      log.debug("Encoded VM Host: " + host);
      // On a non-blocking channel connect() usually returns before the TCP connection is complete,
      // so the returned channel may still be pending and must be finished through the selector.
      ch.connect(new InetSocketAddress(host, port));
      return ch;
   }

   /**
    * Precondition: the source channel context and the websocket context already hold the browser's
    * upgrade request, which is why the first step only writes.
    */
   @Override
   public void initServerChannel(ProxyContext proxyContext) throws IOException {
      SelectorContext selCtx = proxyContext.getSelectorContext();
      ChannelContext channelContext = proxyContext.getSourceChannelContext();
      SocketChannel ch = channelContext.getSelectableChannel();
      NIO_SOCKET_HELPER.enableKeepAlive(ch);
      channelContext.setSecureChannel(channelContext.getSecureChannel());

      // Send the client the 101 upgrade response
      WebsocketDataTransfer initialDataTransfer = new WebsocketDataTransfer(
            channelContext, websocketUtils, "InitialResponse",
            websocketUtils.getInitialResponsePayload(proxyContext
                  .getWebsocketContext()));
      // Skip reading the initial response from use, as we already read it on
      // the
      // first step.
      initialDataTransfer.setReadComplete(true);
      // Each handshake step pairs a ReadOperation and a WriteOperation over one transfer inside a
      // parallel composite, so a step's request and its reply share one transfer object.
      CompositeParallelSelectionOperation initialOp = new CompositeParallelSelectionOperation(
            new ISelectionOperation[] {
                  new ReadOperation(channelContext, initialDataTransfer),
                  new WriteOperation(channelContext, initialDataTransfer), });

      // Send the client the RFB version
      // Handshake Data processor: the RFB should be read until the \n
      WebsocketHandshakeDataProcessor vmxProcessor = new WebsocketHandshakeVmxDataProcessor(
            proxyContext.getWebsocketContext());
      // Unlike the other steps, this transfer gets a handshake data processor built on the
      // websocket context; per the comment above, the reply to the version line is read up to the
      // newline.
      IDataTransfer rfbDataTransfer = new WebsocketDataTransfer(channelContext,
            websocketUtils, "RFB",
            websocketUtils.getRfb(proxyContext.getWebsocketContext()),
            vmxProcessor);
      CompositeParallelSelectionOperation rfbOp = new CompositeParallelSelectionOperation(
            new ISelectionOperation[] {
                  new ReadOperation(channelContext, rfbDataTransfer),
                  new WriteOperation(channelContext, rfbDataTransfer), });

      // Send the Security Types
      IDataTransfer securityDataTransfer = new WebsocketDataTransfer(
            channelContext, websocketUtils, "SecurityType",
            websocketUtils.getSecurityTypes(proxyContext.getWebsocketContext()));
      CompositeParallelSelectionOperation securityOp = new CompositeParallelSelectionOperation(
            new ISelectionOperation[] {
                  new ReadOperation(channelContext, securityDataTransfer),
                  new WriteOperation(channelContext, securityDataTransfer), });

      // Send the Accepted Security
      IDataTransfer acceptDataTransfer = new WebsocketDataTransfer(
            channelContext, websocketUtils, "AcceptSecurity",
            websocketUtils.getAcceptSecurity(proxyContext.getWebsocketContext()));
      CompositeParallelSelectionOperation acceptOp = new CompositeParallelSelectionOperation(
            new ISelectionOperation[] {
                  new ReadOperation(channelContext, acceptDataTransfer),
                  new WriteOperation(channelContext, acceptDataTransfer), });

      // Read the clientInit
      ReadOperation clientInitOperation = new ReadOperation(channelContext,
            new WebsocketDataTransfer(channelContext, websocketUtils,
                  "clientInit"));
      
      // The ESX chain in initClientChannel holds a matching pair of sync points on the same
      // ProxyContext.
      SynchronizeOperation syncOp1 = new SynchronizeOperation(proxyContext,
            "WebsocketConnection (sync point 1)");      
      SynchronizeOperation syncOp2 = new SynchronizeOperation(proxyContext,
            "WebsocketConnection (sync point 2)");
      // Perform the raw data
      WebsocketBrowserTransferOperation websocketOperation = new WebsocketBrowserTransferOperation(
            proxyContext.getSelectorContext(), channelContext, websocketUtils,
            proxyContext.getWebsocketContext());

      // The order is fixed. The upgrade reply comes first, then the version exchange, sync point
      // 1, security types, accepted security, the clientInit read, and sync point 2. The transfer
      // operation is last, so relaying starts only after both handshake phases.
      ISelectionOperation ops[] = { initialOp, rfbOp, syncOp1,
            securityOp, acceptOp, clientInitOperation, syncOp2, websocketOperation };
      CompositeSerialSelectionOperation compositeOp = new CompositeSerialSelectionOperation(
            ops);

      // A SocketChannel's valid operations are connect, read and write, so the chain is registered
      // for all three and can advance on any readiness event.
      SelectionKey sourceKey = selCtx.register(ch, ch.validOps(), compositeOp);
      // Stored so that later operations on this context can change or cancel the registration.
      channelContext.setSelectionKey(sourceKey);
   }

   /**
    * Creates an instance of the authentication transfer.
    * 
    * @return a new {@link AuthdLoginServerTransfer}
    */
   public AuthdLoginServerTransfer createAuthdTransfer() {
      // Returns a new instance on every call, so no state is shared between sessions.
      return new AuthdLoginServerTransfer();
   }

   /**
    * Creates a fresh instance of the {@link SSLEstablishConnectionOperation}
    * 
    * @return a fresh instance of the {@link SSLEstablishConnectionOperation}
    */
   public abstract SSLEstablishConnectionOperation createSSLEstablishConnectionOperation();

   /**
    * Builds the host-side chain on an outbound channel that was opened by createSocketChannel;
    * ticketRequest becomes the payload of both the USER and PASS lines.
    */
   @Override
   public void initClientChannel(SelectorContext selCtx, SocketChannel ch,
         ProxyContext proxyCtx, byte[] ticketRequest) throws IOException {
      NIO_SOCKET_HELPER.enableKeepAlive(ch);

      ConnectionTracker connectionTracker = selCtx.getConnectionTracker();
      // Records the channel against its ProxyContext in the selector's connection tracker before
      // any operation is built.
      connectionTracker.addNewConnection(ch, proxyCtx);

      ChannelContext destinationChannelContext = new ChannelContext(
            selCtx.getEventNotifier(), ch, null);

      // container should be allocated for all
      proxyCtx.setDestinationChannelContext(destinationChannelContext);

      ChannelContext sourceChannelContext = proxyCtx.getSourceChannelContext();
      // Links the host side back to the browser side so that operations on either context can
      // reach the other.
      destinationChannelContext.setPeer(sourceChannelContext);

      ISelectionOperation connectionOp = new ConnectionOperation();
      // Create the new operation
      AuthdInitialClientTransfer initialAuthdClientTransfer = new AuthdInitialClientTransfer(
            destinationChannelContext);
      ISelectionOperation initialOp = new ReadOperation(
            destinationChannelContext, initialAuthdClientTransfer);
      // Establish the raw connection and write the nothing.
      EstablishRawConnectionOperation establishRawConnectionOperation = new EstablishRawConnectionOperation(
            destinationChannelContext);

      // One instance, set up for TLS, is placed in the sequence twice: before the login lines and
      // again after the raw connection step. The same holds for sslHandshakeOp.
      SSLEstablishConnectionOperation sslEstablishConnection = createSSLEstablishConnectionOperation();
      sslEstablishConnection.init(destinationChannelContext, true, "TLS",
            true);
      ISelectionOperation sslHandshakeOp = new SSLHandshakeOperation(
            getProxyServerContext(), destinationChannelContext);
      // Checks the host's certificate against data held in the ProxyContext, using the shared SSL
      // helper.
      ISelectionOperation verifyPeerThumbprintOp = new VerifyPeerThumbprintOperation(
            proxyCtx, destinationChannelContext, SSL_HELPER);

      // Prepare username request
      LineDataTransfer usernameDataTransfer = new LineDataTransfer(
            destinationChannelContext, "UsernameRequest", "USER ", ticketRequest); // no EOL
      // This is the first entry, so we need to do not read the entry.
      usernameDataTransfer.setReadComplete(true);

      // When the dest is established, write the username
      CompositeParallelSelectionOperation userOp = new CompositeParallelSelectionOperation(
            new ISelectionOperation[] {
                  new ReadOperation(destinationChannelContext,
                        usernameDataTransfer),
                  new WriteOperation(destinationChannelContext,
                        usernameDataTransfer), });
      // Uses the same ticketRequest bytes as the USER line, with a "PASS " prefix and no line end.
      IDataTransfer passwordDataTransfer = new LineDataTransfer(
            destinationChannelContext, "PasswordRequest", "PASS ", ticketRequest); // no EOL
      CompositeParallelSelectionOperation passOp = new CompositeParallelSelectionOperation(
            new ISelectionOperation[] {
                  new ReadOperation(destinationChannelContext,
                        passwordDataTransfer),
                  new WriteOperation(destinationChannelContext,
                        passwordDataTransfer), });

      // The transfer generates its own thumbprint bytes, which are then set as its output. The
      // same array is later written again by initializeDataTransfer.
      LineDataTransfer thumbprintDataTransfer = new LineDataTransfer(
            destinationChannelContext, "Thumbprint", "THUMBPRINT ", null, LINE_END);
      byte thumbprint[] = thumbprintDataTransfer.generateThumbprint();
      thumbprintDataTransfer.setOutput(thumbprint);

      CompositeParallelSelectionOperation thumbprintOp = new CompositeParallelSelectionOperation(
            new ISelectionOperation[] {
                  new ReadOperation(destinationChannelContext,
                        thumbprintDataTransfer),
                  new WriteOperation(destinationChannelContext,
                        thumbprintDataTransfer), });

      // The connect line is built from the websocket context. Its reply must match exactly what is
      // set below.
      LineDataTransfer connectDataTransfer = new LineDataTransfer(
            destinationChannelContext, "connect",
            proxyCtx.getWebsocketContext());
      // The expected reply is "200 " plus the destination host thumbprint from the ticket payload
      // plus CRLF; a thumbprint "AB:CD" gives "200 AB:CD\r\n".
      connectDataTransfer.setExpectedResponse(SUCCESS_STATUS
            + proxyCtx.getWebsocketContext().getTicketDesc().getPayload()
                  .getDestHostThumbprint().toString() + LINE_END);
      CompositeParallelSelectionOperation connectOp = new CompositeParallelSelectionOperation(
            new ISelectionOperation[] {
                  new ReadOperation(destinationChannelContext,
                        connectDataTransfer),
                  new WriteOperation(destinationChannelContext,
                        connectDataTransfer), });
      // Reads one further line after the connect reply has been checked, before the raw connection
      // step.
      ReadOperation connectReadOp = new ReadOperation(
            destinationChannelContext, new LineDataTransfer(
                  destinationChannelContext, "connectRead"));

      // Writes the thumbprint generated above a second time, now over the second TLS session.
      LineDataTransfer initializeDataTransfer = new LineDataTransfer(
            destinationChannelContext, "initializeConnection", thumbprint);
      // Skip reading the initial response from use, as we already read it on
      // the
      // first step.
      initializeDataTransfer.setReadComplete(true);
      CompositeParallelSelectionOperation initializeOp = new CompositeParallelSelectionOperation(
            new ISelectionOperation[] {
                  new ReadOperation(destinationChannelContext,
                        initializeDataTransfer),
                  new WriteOperation(destinationChannelContext,
                        initializeDataTransfer), });
      // Ensure synchronization of the establishment
      SynchronizeOperation syncOp1 = new SynchronizeOperation(proxyCtx,
            "ESXConnection (sync point 1)");
      SynchronizeOperation syncOp2 = new SynchronizeOperation(proxyCtx,
            "ESXConnection (sync point 2)");
      // Perform the raw data
      WebsocketESXTransferOperation websocketOperation = new WebsocketESXTransferOperation(
            proxyCtx.getSelectorContext(), destinationChannelContext,
            websocketUtils, proxyCtx.getWebsocketContext());
      // Steps run in list order. The login phase covers the connection, the greeting read, TLS,
      // the thumbprint check, and the USER, PASS and THUMBPRINT lines. After sync point 1 come the
      // connect exchange, the raw connection and the second TLS run, then initialize and sync
      // point 2. The ESX transfer is last. The sync points line up with those in
      // initServerChannel.
      List<ISelectionOperation> ops = Arrays.asList(connectionOp, initialOp,
            sslEstablishConnection, sslHandshakeOp, verifyPeerThumbprintOp,
            userOp, passOp, thumbprintOp, syncOp1, connectOp, connectReadOp,
            establishRawConnectionOperation, sslEstablishConnection,
            sslHandshakeOp, initializeOp, syncOp2, websocketOperation);
      CompositeSerialSelectionOperation compositeOp = new CompositeSerialSelectionOperation(
            ops);

      // Registered for all of a SocketChannel's valid operations, so the first step can complete
      // the pending connect.
      SelectionKey key = selCtx.register(ch, ch.validOps(), compositeOp);

      destinationChannelContext.setSelectionKey(key);
   }
}
