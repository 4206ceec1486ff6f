package com.vmware.consoleproxy.async.impl.transfer.websocket;

/**
 * Processes the data of a frame read during the websocket handshake.
 */
public interface WebsocketHandshakeDataProcessor {

   /**
    * @param data the unframed and unmasked payload of the frame.
    */
   void processData(byte[] data);
}
