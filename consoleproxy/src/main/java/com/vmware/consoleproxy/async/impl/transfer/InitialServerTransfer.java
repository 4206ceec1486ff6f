/*
 * Sets up HTTP request parsing for a newly accepted connection, then moves that connection on to
 * MKS traffic, an MKS websocket or a destination server. configure wires a MatchProcessor so that
 * a match on the end of the request headers runs the header and content-length handlers. The
 * request-end operation, fired through the processor's delayed finder, runs a chain of body,
 * CONNECT, websocket, SOAP and login handlers, several of which are handed this object. init
 * stores the proxy context and configure stores the channel context that the start methods later
 * use. All factories and the configuration service must be set through the setters before
 * configure runs.
 */
package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.ISocketChannelFactory;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.factory.MKSSocketChannelFactory;
import com.vmware.consoleproxy.async.impl.factory.MKSWebsocketChannelFactory;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.BaseRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.CompositeRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.ConnectRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpBodyHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpContentLengthHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpCookieHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpHeaderHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.ILoginByCookieHandlerFactory;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.ILoginByTicketHandlerFactory;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.IWebsocketRequestHandlerFactory;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.LoginByCookieHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.LoginByTicketHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.LoginCloneTicketHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.LoginRetriveServiceContentHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.LoginVimServiceVersionsHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.SoapRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.WebsocketRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.match.RequestEndMatch;
import com.vmware.consoleproxy.async.impl.transfer.match.RequestHeaderEndMatch;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketContext;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketUtils;
import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Acts both as the transfer that parses the initial client request and as the listener that
 * handlers call to start MKS or destination connections.
 */
public class InitialServerTransfer extends ABaseInitialServerTransfer
      implements IMKSConnectionListener {

   private static final Logger log =
         LoggerHelper.getLogger(InitialServerTransfer.class.getName());

   private ILoginByCookieHandlerFactory _loginByCookieHandlerFactory;
   private ILoginByTicketHandlerFactory _loginByTicketHandlerFactory;
   private IWebsocketRequestHandlerFactory _websocketRequestHandlerFactory;

   private MKSSocketChannelFactory _mksSocketChannelFactory;
   private MKSWebsocketChannelFactory _mksWebsocketChannelFactory;
   private ConsoleProxyConfigurationService _consoleProxyConfigurationService;
   private WebsocketUtils _websocketUtils;

   /**
    * Saved by init; the start methods store the destination port, websocket context and thumbprint
    * on it before opening the server side.
    */
   private ProxyContext _proxyContext;
   /**
    * Set only by configure, so startMKSHandling throws a NullPointerException if it is called
    * before configure has run.
    */
   private ChannelContext _channelContext;

   public ILoginByCookieHandlerFactory getLoginByCookieHandlerFactory() {
      return _loginByCookieHandlerFactory;
   }

   public void setLoginByCookieHandlerFactory(
         ILoginByCookieHandlerFactory loginByCookieHandlerFactory) {
      _loginByCookieHandlerFactory = loginByCookieHandlerFactory;
   }

   public ILoginByTicketHandlerFactory getLoginByTicketHandlerFactory() {
      return _loginByTicketHandlerFactory;
   }

   public void setLoginByTicketHandlerFactory(
         ILoginByTicketHandlerFactory loginByTicketHandlerFactory) {
      _loginByTicketHandlerFactory = loginByTicketHandlerFactory;
   }

   public IWebsocketRequestHandlerFactory getWebsocketRequestHandlerFactory() {
      return _websocketRequestHandlerFactory;
   }

   public void setWebsocketRequestHandlerFactory(
         IWebsocketRequestHandlerFactory websocketRequestHandlerFactory) {
      _websocketRequestHandlerFactory = websocketRequestHandlerFactory;
   }

   public WebsocketUtils getWebsocketUtils() {
      return _websocketUtils;
   }

   public void setWebsocketUtils(WebsocketUtils websocketUtils) {
      _websocketUtils = websocketUtils;
   }

   public MKSWebsocketChannelFactory getMksWebsocketChannelFactory() {
      return _mksWebsocketChannelFactory;
   }

   public void setMksWebsocketChannelFactory(MKSWebsocketChannelFactory mksWebsocketChannelFactory) {
      _mksWebsocketChannelFactory = mksWebsocketChannelFactory;
   }

   public void setConsoleProxyConfigurationService(
         ConsoleProxyConfigurationService consoleProxyConfigurationService) {
      _consoleProxyConfigurationService = consoleProxyConfigurationService;
   }

   public MKSSocketChannelFactory getMksSocketChannelFactory() {
      return _mksSocketChannelFactory;
   }

   public void setMksSocketChannelFactory(MKSSocketChannelFactory mksSocketChannelFactory) {
      _mksSocketChannelFactory = mksSocketChannelFactory;
   }

   @Override
   public void init(ISocketChannelFactory factory, ProxyContext proxyCtx) {
      super.init(factory, proxyCtx);
      // super.init runs first, so the base class is set up before this class keeps its own
      // reference to the same context.
      _proxyContext = proxyCtx;
   }

   /**
    * Configures the match processor to handle initial server transfer data.
    */
   @Override
   protected void configure(MatchProcessor matchProcessor, ChannelContext channelContext,
         HttpContext httpContext) {
      // Stored before any handler is built, because handlers given this object may call
      // startMKSHandling, which needs the channel.
      _channelContext = channelContext;
      // Runs when the header-end match fires: header parsing first, then the content length, which
      // decides where the request ends.
      IRequestHandler httpHeaderHandler = new CompositeRequestHandler(
            new IRequestHandler[] { new HttpHeaderHandler(), new HttpContentLengthHandler() });
      LoginByTicketHandler loginByTicketHandler =
            getLoginByTicketHandlerFactory().createLoginByTicketHandler();
      // Each login handler gets this transfer through init, since the factory only creates it.
      loginByTicketHandler.init(this);

      LoginByCookieHandler loginByCookieHandler =
            getLoginByCookieHandlerFactory().createLoginByCookieHandler();
      loginByCookieHandler.init(this);

      WebsocketRequestHandler websocketRequestHandler = getWebsocketRequestHandler();

      // Handlers are passed to the composite in this order. The ticket and cookie login handlers
      // appear twice: once wrapped by LoginCloneTicketHandler and HttpCookieHandler, and once on
      // their own at the end.
      IRequestHandler[] handlers = new IRequestHandler[] { new HttpBodyHandler(),
            new ConnectRequestHandler(this), websocketRequestHandler, new SoapRequestHandler(),
            // the following are login handlers
            new BaseRequestHandler(),
            new LoginVimServiceVersionsHandler(),
            new LoginRetriveServiceContentHandler(),
            new LoginCloneTicketHandler(loginByTicketHandler),
            new HttpCookieHandler(loginByCookieHandler),
            loginByTicketHandler,
            loginByCookieHandler
      };
      CompositeRequestHandler httpHandler = new CompositeRequestHandler(handlers);

      // The request-end operation runs the full handler chain over the HttpContext filled in while
      // the headers were parsed.
      IMatchOperation requestEndOp = new RequestEndMatch(httpHandler, httpContext);
      // Only the header-end sequence is registered as a search pattern. The header-end match also
      // receives the delayed finder and the request-end operation.
      IMatchOperation[] matchOps = { new RequestHeaderEndMatch(matchProcessor.getDelayedFinder(),
            requestEndOp, httpContext, httpHeaderHandler) };
      log.trace("Delayed: {0}", matchProcessor.getDelayedFinder());
      // requestEndOp is passed as the delayed operation, so MatchProcessor calls it whenever the
      // delayed finder reports a position, not when a search sequence matches.
      matchProcessor.configure(channelContext, matchOps, requestEndOp);
   }

   private WebsocketRequestHandler getWebsocketRequestHandler() {
      // The enabled flag is read each time a handler is built, and the handler is created even
      // when websockets are disabled, with the flag passed to it.
      boolean enabled = _consoleProxyConfigurationService.getWebSocketsEnabled();
      WebsocketRequestHandler websocketRequestHandler = getWebsocketRequestHandlerFactory().createWebsocketRequestHandler();
      // This object is passed twice, once for each of the handler's first two parameters, together
      // with the websocket channel factory and utilities.
      websocketRequestHandler.init(this, this, _mksWebsocketChannelFactory, _websocketUtils, enabled);
      return websocketRequestHandler;
   }

   /**
    * Stops handling the current channel context, switches it to raw mode and
    * connects to the MKS server on the given port.
    */
   @Override
   public void startMKSHandling(int port) {
      // The source channel is taken out of request handling and switched to raw mode before the
      // MKS server channel is created.
      _channelContext.stopHandling();
      _channelContext.updateChannelRaw();

      try {
         MKSSocketChannelFactory mksSocketChannelFactory = getMksSocketChannelFactory();
         SelectorContext selectorContext = _proxyContext.getSelectorContext();
         // The port is stored on the proxy context before initServerChannel is given that context.
         _proxyContext.setDestinationPort(port);
         mksSocketChannelFactory.initServerChannel(_proxyContext);
         // The channel's selection-key attachment is cast to ISelectionOperation and run at once
         // with the current selector context, instead of waiting for the next selection.
         ISelectionOperation op = (ISelectionOperation) _channelContext.getSelectionKey().attachment();
         op.performSelectionOperation(selectorContext, _channelContext.getSelectionKey());
      } catch (IOException e) {
         log.warn("Could not initiate MKS handling for channel " + _channelContext
               + " due to exception: " + e.getMessage());
         // Any IOException while connecting closes the whole proxy context, so neither side is
         // left open.
         _proxyContext.close();
      }
   }

   @Override
   public void startMKSWebsocketHandling(WebsocketContext websocketContext) {
      // Unlike startMKSHandling, this leaves the source channel's handling and mode unchanged and
      // only prepares the server channel.
      try {
         MKSWebsocketChannelFactory mksWebsocketChannelFactory = getMksWebsocketChannelFactory();
         // Port and websocket context are both placed on the proxy context before
         // initServerChannel receives it.
         _proxyContext.setDestinationPort(websocketContext.getPort());
         _proxyContext.setWebsocketContext(websocketContext);
         mksWebsocketChannelFactory.initServerChannel(_proxyContext);
      } catch (IOException e) {
         log.warn("Could not initiate MKS handling for channel " + _channelContext
               + " due to exception: " + e.getMessage());
         _proxyContext.close();
      }
   }

   @Override
   public void startDestinationConnection(InetSocketAddress destAddress, byte[] initialRequest,
         TicketPayload payload) {
      CertificateThumbprint destHostThumbprint = payload.getDestHostThumbprint();
      log.trace("Acquired Thumbprint {0}", destHostThumbprint);
      // The thumbprint from the ticket payload is stored before the base class starts the
      // connection, so it is already on the proxy context at that point.
      _proxyContext.setDestinationThumbprint(destHostThumbprint);
      super.startDestinationConnection(destAddress, initialRequest, payload);
      ProxyContext proxyCtx = getProxyCtx();
      SelectorContext selCtx = proxyCtx.getSelectorContext();
      ChannelContext sourceChannelContext = proxyCtx.getSourceChannelContext();
      // INIT is raised only after the base class has started the connection, and it carries the
      // source channel context.
      selCtx.getEventNotifier().notifyEvent(selCtx, EventType.INIT, sourceChannelContext);
   }

}
