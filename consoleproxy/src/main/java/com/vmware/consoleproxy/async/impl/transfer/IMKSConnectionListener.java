package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketContext;

public interface IMKSConnectionListener {
   /**
    * port is the port of the MKS server to connect to, as the CONNECT request names it.
    */
   public void startMKSHandling(int port);

   public void startMKSWebsocketHandling(WebsocketContext websocketContext);
}
