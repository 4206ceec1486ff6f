package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketContext;
import com.vmware.consoleproxy.ticket.TicketPayload;

import java.net.InetSocketAddress;

/**
 * Implementors open the destination side of a proxied session once a login handler knows where
 * the client must be taken, or drop the session when the client's credentials are refused.
 */
public interface IProxyConnectionListener {
   /**
    * Connects to dest, sends initialContent first and keeps payload as the session's payload.
    */
   void startDestinationConnection(InetSocketAddress dest, byte[] initialContent, TicketPayload payload);

   /**
    * Same, for a browser console; the websocket context may bring its own channel factory.
    */
   void startDestinationConnection(InetSocketAddress dest, byte[] initialContent, TicketPayload payload,
            WebsocketContext websocketContext);

   /**
    * Closes the whole session, source and destination.
    */
   void abortConnection();
}
