/*
 * Establishes TLS/SSL on a channel that a selector has already accepted or connected. One of the
 * init overloads must run first to store the channel context, the client or server role and the
 * protocol settings. When the selector then calls performSelectionOperation, it announces a CONFIG
 * event and asks the factory for a secure channel. That channel replaces the context's plain byte
 * channel, and the key is reopened to every operation the socket supports.
 */
package com.vmware.consoleproxy.async.impl.ssl.operations;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ssl.ISecureNioChannel;
import com.vmware.consoleproxy.async.impl.ssl.SecureNioChannelFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;

public class SSLEstablishConnectionOperation implements ISelectionOperation {
   
   final static Logger log = LoggerHelper.getLogger(SSLEstablishConnectionOperation.class.getName());

   private static final String DEFAULT_PROTOCOL = "SSL";

   private final SecureNioChannelFactory secureNioChannelFactory;

   /**
    * Stays null until init runs, so performSelectionOperation must not be called before one of the
    * init overloads.
    */
   private ChannelContext _channelContext = null;

   private boolean _clientMode;

   private String _protocol;

   private boolean _forceProtocol;

   public SSLEstablishConnectionOperation(final SecureNioChannelFactory secureNioChannelFactory) {
      assert (secureNioChannelFactory != null);
      this.secureNioChannelFactory = secureNioChannelFactory;
   }

   /**
    * Uses the default protocol name and does not force the protocol.
    */
   public void init(ChannelContext channelContext, boolean clientMode) {
      init(channelContext, clientMode, DEFAULT_PROTOCOL);
   }

   public void init(ChannelContext channelContext, boolean clientMode, String protocol) {
      init(channelContext, clientMode, protocol, false);
   }

   /**
    * A second init on the same instance logs a warning, then fails the assertion when assertions
    * are enabled; with assertions off it replaces all four settings.
    */
   public void init(ChannelContext channelContext, boolean clientMode, String protocol,
            boolean forceProtocol) {
      if (_channelContext != null) {
         log.warn("Overwriting {0} with {1}", _channelContext, channelContext);
      }
      assert (_channelContext == null);
      _channelContext = channelContext;
      _clientMode = clientMode;
      _protocol = protocol;
      _forceProtocol = forceProtocol;
   }

   @Override
   public boolean performSelectionOperation(SelectorContext selCtx, SelectionKey key)
            throws IOException {
      log.trace("ENTERING {0} {1}", SSLEstablishConnectionOperation.class.getName(), "performSelectionOperation");
      SocketChannel clientChannel = _channelContext.getSelectableChannel();

      try {
         selCtx.getEventNotifier().notifyEvent(selCtx, EventType.CONFIG, key.channel());
         // The factory performs the SSL setup on the raw socket channel; the role, protocol and
         // force flag all come from the last init call.
         ISecureNioChannel secureNioChannel = secureNioChannelFactory.establishSSLConnection(
                  selCtx, clientChannel, _clientMode, _protocol, _forceProtocol);
         log.trace("Updating {0} with SSL channel {1}", _channelContext, secureNioChannel);
         // From here on, reads and writes through the context go through the secure channel rather
         // than the raw socket.
         _channelContext.updateChannelSSL(secureNioChannel);
      } catch (GeneralSecurityException e) {
         log.debug(e, "Security Exception while establishing SSL channel");
         // The security failure is rethrown as an IOException carrying the exception's text, so
         // callers only have to handle IOException.
         throw new IOException(e.toString());
      }

      // For a SocketChannel, validOps covers read, write and connect, so the key is woken for any
      // of them.
      key.interestOps(clientChannel.validOps());
      return false;
   }
}
