/*
 * Creates non-blocking channels and wraps both sides of a proxied connection in TLS through a
 * SecureNioChannelFactory, then registers a serial chain of selection operations for each side.
 * The accepted side gets a fresh ProxyContext and ProxyTransfer. Its chain connects, completes the
 * TLS handshake, starts the outbound connection through this factory, waits, and then relays
 * through parallel read and write operations. The waiting step is set as that ProxyContext's
 * notification target. The outbound chain handshakes, performs the initial client exchange,
 * notifies, and then relays through the ProxyContext's transfer while registrations are updated.
 * Security failures during TLS setup are rethrown as IOException.
 */
package com.vmware.consoleproxy.async.impl.factory;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.ISocketChannelFactory;
import com.vmware.consoleproxy.async.ProxyServerContext;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.operations.CompositeParallelSelectionOperation;
import com.vmware.consoleproxy.async.impl.operations.CompositeSerialSelectionOperation;
import com.vmware.consoleproxy.async.impl.operations.ConnectionOperation;
import com.vmware.consoleproxy.async.impl.operations.InitialClientTalk;
import com.vmware.consoleproxy.async.impl.operations.InitiateFixedClientConnectionOperation;
import com.vmware.consoleproxy.async.impl.operations.NotifyOperation;
import com.vmware.consoleproxy.async.impl.operations.ReadOperation;
import com.vmware.consoleproxy.async.impl.operations.UpdateRegistrationsOperation;
import com.vmware.consoleproxy.async.impl.operations.WaitOperation;
import com.vmware.consoleproxy.async.impl.operations.WriteOperation;
import com.vmware.consoleproxy.async.impl.ssl.ISecureNioChannel;
import com.vmware.consoleproxy.async.impl.ssl.SecureNioChannelFactory;
import com.vmware.consoleproxy.async.impl.ssl.operations.SSLHandshakeOperation;
import com.vmware.consoleproxy.async.impl.transfer.ProxyTransfer;
import com.vmware.consoleproxy.data.common.Pair;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

public class SSLSocketChannelFactory implements ISocketChannelFactory {

   private static final Logger log = LoggerHelper
         .getLogger(SSLSocketChannelFactory.class.getName());

   /**
    * Builds the TLS wrapper for each channel; the constructor asserts it is non-null, which is
    * checked only when assertions are enabled.
    */
   protected final SecureNioChannelFactory _secureChannelFactory;
   
   protected ProxyServerContext _proxyServerContext;

   public SSLSocketChannelFactory(SecureNioChannelFactory secureChannelFactory, ProxyServerContext proxyServerContext) {
      assert (secureChannelFactory != null);

      _secureChannelFactory = secureChannelFactory;
      _proxyServerContext = proxyServerContext;
   }
   
   public ProxyServerContext getProxyServerContext() {
      return _proxyServerContext;
   }
   
   /**
    * Notifies listeners of the CONNECT event before the non-blocking connect, which usually
    * returns before the connection completes.
    */
   @Override
   public SocketChannel createSocketChannel(SelectorContext selCtx, String host, int port) throws IOException {
      
      SocketChannel ch = SocketChannel.open();
      ch.configureBlocking(false);
      
      InetSocketAddress address = new InetSocketAddress(host, port);
      selCtx.getEventNotifier().notifyEvent(selCtx, EventType.CONNECT, new Pair<InetSocketAddress, SocketChannel>(address, ch));
         
      log.debug("Encoded VM Host: " + host);

      ch.connect(address);
      return ch;
   }
   
   /**
    * The incoming ProxyContext supplies only the selector context and the raw accepted channel.
    * Everything after that runs on a new ProxyContext built around the TLS channel.
    */
   @Override
   public void initServerChannel(ProxyContext proxyContext) throws IOException {
      SelectorContext selCtx = proxyContext.getSelectorContext();

      ChannelContext chanCtx = proxyContext.getSourceChannelContext();
      SocketChannel ch = chanCtx.getSelectableChannel();

      try 
      {
         // Passes false here and true in initClientChannel, so the two sides are wrapped with
         // different settings.
         ISecureNioChannel sslCh = _secureChannelFactory.establishSSLConnection(
               selCtx, ch, false);

         // create new channel context using the obtained socket channel
         ChannelContext chCtx = new ChannelContext(selCtx.getEventNotifier(),
               sslCh, null);
         ProxyContext proxyCtx = new ProxyContext(selCtx, chCtx);
         // A single transfer object backs both the read and write operations below, so the data
         // read is what gets written.
         ProxyTransfer proxyTransfer = new ProxyTransfer(proxyCtx);

         // create new ISelectionOperation which represents the actual
         // proxy work
         ISelectionOperation connectionOp = new ConnectionOperation();
         WaitOperation waitOp = new WaitOperation(proxyCtx);
         // Receives this factory so that the outbound side can be opened and set up by
         // initClientChannel.
         ISelectionOperation initialOp = new InitiateFixedClientConnectionOperation(
               proxyCtx, this);
         // Makes the wait step the target that other operations on this ProxyContext notify.
         proxyCtx.setNotificationTarget(waitOp);
         ISelectionOperation sslHandshakeOp = new SSLHandshakeOperation(getProxyServerContext(), chCtx);
         ISelectionOperation readOp = new ReadOperation(
               proxyCtx.getSourceChannelContext(), proxyTransfer);
         ISelectionOperation writeOp = new WriteOperation(
               proxyCtx.getSourceChannelContext(), proxyTransfer);
         ISelectionOperation[] readWriteOps = { readOp, writeOp };
         CompositeParallelSelectionOperation readWriteOp = new CompositeParallelSelectionOperation(
               readWriteOps);
         // Relaying starts only after the handshake, the outbound start and the wait have all
         // finished.
         ISelectionOperation[] ops = { connectionOp, sslHandshakeOp, initialOp,
               waitOp, readWriteOp };
         CompositeSerialSelectionOperation compositeOp = new CompositeSerialSelectionOperation(
               ops);

         // The raw channel is registered, but the key is stored on the new TLS channel context,
         // not on the one passed in.
         SelectionKey sourceKey = selCtx
               .register(ch, ch.validOps(), compositeOp);
         chCtx.setSelectionKey(sourceKey);
      } 
      catch (GeneralSecurityException e) 
      {
         log.debug(e, "Security Exception while establishing SSL channel");
         // Only the exception's string form is kept; the original exception is not attached as the
         // cause.
         throw new IOException(e.toString());
      }
   }

   /**
    * initialRequest is not used by this chain; the outbound side works through the ProxyContext's
    * transfer.
    */
   @Override
   public void initClientChannel(SelectorContext selCtx, SocketChannel ch,
         ProxyContext proxyCtx, byte[] initialRequest) throws IOException 
   {
      try 
      {
         ISecureNioChannel sslCh = _secureChannelFactory
               .establishSSLConnection(selCtx, ch, true);
         ChannelContext destinationChannelContext = new ChannelContext(
               selCtx.getEventNotifier(), sslCh, null);

         // container should be allocated for all
         proxyCtx.setDestinationChannelContext(destinationChannelContext);

         ChannelContext sourceChannelContext = proxyCtx
               .getSourceChannelContext();
         destinationChannelContext.setPeer(sourceChannelContext);

         // Each step object is created fresh per call, so no two connections share operation
         // state.
         ISelectionOperation connectionOp = new ConnectionOperation();
         ISelectionOperation initialOp = new InitialClientTalk(proxyCtx);
         ISelectionOperation notifyOp = new NotifyOperation(proxyCtx);
         ISelectionOperation sslHandshakeOp = new SSLHandshakeOperation(
               getProxyServerContext(), destinationChannelContext);
         ISelectionOperation readOp = new ReadOperation(destinationChannelContext,
               proxyCtx.getProxyTransfer());
         ISelectionOperation writeOp = new WriteOperation(
               destinationChannelContext, proxyCtx.getProxyTransfer());
         // Runs in parallel with the read and write operations on the same transfer until the
         // chain is finished.
         ISelectionOperation updateOp = new UpdateRegistrationsOperation(
               proxyCtx.getProxyTransfer());

         ISelectionOperation[] readWriteOps = { readOp, writeOp, updateOp };
         CompositeParallelSelectionOperation readWriteOp = new CompositeParallelSelectionOperation(
               readWriteOps);

         // The connect completes first, then the TLS handshake and the initial client exchange.
         // NotifyOperation runs before relaying begins.
         List<ISelectionOperation> ops = Arrays.asList(connectionOp,
               sslHandshakeOp, initialOp, notifyOp, readWriteOp);
         CompositeSerialSelectionOperation compositeOp = new CompositeSerialSelectionOperation(
               ops);

         // Registered for connect, read and write, so the pending non-blocking connect can
         // complete in the first step.
         SelectionKey key = selCtx.register(ch, ch.validOps(), compositeOp);

         destinationChannelContext.setSelectionKey(key);
      } 
      catch (GeneralSecurityException e) 
      {
         log.debug(e, "Security Exception while establishing SSL channel");
         // As on the server side, a GeneralSecurityException is reduced to an IOException message,
         // and no TLS context is registered.
         throw new IOException(e.toString());
      }
   }
}
