package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketContext;

public interface IMKSConnectionListener {
   /**
    * numReceivedBytes is the count of bytes already received before this call.
    */
   public void startMKSHandling(int numReceivedBytes);

   public void startMKSWebsocketHandling(WebsocketContext websocketContext);
}
