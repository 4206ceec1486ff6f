/*
 * Reads the first request on a source channel and starts the proxied destination connection. init
 * builds a fresh MatchProcessor and HttpContext and lets the subclass configure them. Each
 * performTransfer feeds the source read buffer to the matcher, discards what was read and
 * refreshes event registrations. When a match handler calls startDestinationConnection, the ticket
 * payload, destination thumbprint and websocket context are stored on the ProxyContext, the port
 * is resolved and a socket channel factory opens and initializes the destination channel. If that
 * fails, the source channel is closed.
 */
package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.ISocketChannelFactory;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.IProxyConnectionListener;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketContext;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

/**
 * Common class that takes care of first reading data from source channel, performing initial
 * match/transfer operation and spawning the destination channel operations
 */
public abstract class ABaseInitialServerTransfer implements IDataTransfer, IProxyConnectionListener {

   private static final Logger log = LoggerHelper
            .getLogger(ABaseInitialServerTransfer.class.getName());

   private ISocketChannelFactory _factory;

   private ProxyContext _proxyCtx;

   private MatchProcessor _matchProcessor;

   private HttpContext _httpContext;

   /**
    * Called from inside init, after the factory and proxy context are stored, so implementations
    * can use getProxyCtx but not fields that their own init sets after calling super.init.
    */
   protected abstract void configure(MatchProcessor matchProcessor, ChannelContext channelContext,
            HttpContext httpContext);

   public void init(ISocketChannelFactory factory, ProxyContext proxyCtx) {
      _factory = factory;
      _proxyCtx = proxyCtx;
      _httpContext = new HttpContext();
      _matchProcessor = new MatchProcessor();
      configure(_matchProcessor, proxyCtx.getSourceChannelContext(), _httpContext);
   }

   @Override
   public boolean performTransfer() throws IOException {
      log.trace("ENTERING {0} {1}", getClass().getName(), "performTransfer");
      BufferContext readBuf = _proxyCtx.getSourceChannelContext().getReadBuffer();
      // The matcher may call back into startDestinationConnection or abortConnection while it
      // processes this data.
      _matchProcessor.processData(readBuf);
      // Clearing the buffer drops everything read so far, so unmatched bytes are not retained for
      // the next call.
      readBuf.clear();
      _proxyCtx.getSourceChannelContext().updateChannelEventRegistrations();
      // Returns true while no destination context exists yet; once the match has started a
      // destination connection, it returns false.
      boolean handled = _proxyCtx.getDestinationChannelContext() == null;
      log.trace("InitialServerTransfer handled: {0}", handled);
      return handled;
   }

   @Override
   public void performClose(ChannelContext channelContext) throws IOException {
      channelContext.close();
   }

   @Override
   public void abortConnection() {
      log.info("Aborting connection {0}", _proxyCtx);
      _proxyCtx.close();
   }

   @Override
   public void startDestinationConnection(InetSocketAddress dest, byte[] initialContent,
            TicketPayload payload) {
      // Passing a null websocket context means the default socket channel factory is used.
      startDestinationConnection(dest, initialContent, payload, null);
   }

   @Override
   public void startDestinationConnection(InetSocketAddress dest, byte[] initialContent,
            TicketPayload payload, WebsocketContext websocketContext) {
      log.trace("Connecting to {0} with initial request:\n{1}", dest, new String(initialContent));
      _proxyCtx.setTicketPayload(payload);
      CertificateThumbprint destHostThumbprint = payload.getDestHostThumbprint();
      log.trace("Acquired Thumbprint {0}", destHostThumbprint);
      // Stored on the proxy context so that VerifyPeerThumbprintOperation can check the
      // destination certificate after its handshake.
      _proxyCtx.setDestinationThumbprint(destHostThumbprint);
      _proxyCtx.setWebsocketContext(websocketContext);
      
      ChannelContext sourceChannelContext = _proxyCtx.getSourceChannelContext();
      String destHost = dest.getAddress().getHostAddress();
      int destPort = dest.getPort();
      // Port 0 means "same port the client used": a client that reached this proxy on local port
      // 443 is connected to the destination on port 443.
      if (destPort == 0) {
         SocketChannel sockCh = sourceChannelContext.getSelectableChannel();
         destPort = sockCh.socket().getLocalPort();
      }
      SelectorContext selCtx = _proxyCtx.getSelectorContext();

      ISocketChannelFactory factory = _factory;
      // A websocket context that supplies its own factory overrides the factory given to init.
      if (websocketContext != null && websocketContext.getSocketChannelFactory() != null) {
         factory = websocketContext.getSocketChannelFactory();
      }

      try {
         startDestinationConnection(selCtx, destHost, destPort, initialContent, factory);
      } catch (ClosedChannelException e) {
         log.trace(e, "ClosedChannelException while starting a destination connection to {0}:{1}",
                  destHost, destPort);
         try {
            performClose(sourceChannelContext);
         } catch (IOException e1) {
            // ignore
         }
      } catch (IOException e) {
         log.trace(e, "Exception while starting a destination connection to {0}:{1}", destHost,
                  destPort);
         try {
            performClose(sourceChannelContext);
         } catch (IOException e1) {
            // ignore
         }
      }
   }

   /**
    * Records the destination host on the proxy context before creating the channel, then lets the
    * factory register the new channel and queue the initial request bytes.
    */
   private void startDestinationConnection(SelectorContext selCtx, String destHost, int destPort,
            byte[] request, ISocketChannelFactory factory) throws IOException,
            ClosedChannelException {
      _proxyCtx.setDestinationHostName(destHost);
      log.debug("Initiating a destination connection to " + destHost +
            " on port " + destPort);
      SocketChannel destCh = factory.createSocketChannel(selCtx, destHost, destPort);
      factory.initClientChannel(selCtx, destCh, _proxyCtx, request);
   }

   public ProxyContext getProxyCtx() {
      return _proxyCtx;
   }

}
