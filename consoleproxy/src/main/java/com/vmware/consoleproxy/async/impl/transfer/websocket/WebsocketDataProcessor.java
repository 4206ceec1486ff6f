package com.vmware.consoleproxy.async.impl.transfer.websocket;

import java.nio.ByteBuffer;

/**
 * <p>Interface representing functions for different Websocket data processing.</p>
 * 
 *
 */
public interface WebsocketDataProcessor {
   /**
    * In the WebSocket protocol 0x82 is the FIN bit (0x80) plus opcode 2, a final binary frame;
    * 0x81 is FIN plus opcode 1, a final text frame. The byte casts keep the high bit.
    */
   public static final byte OPCODE_BINARY_FRAME = (byte) 0x82;  // -126
   public static final byte OPCODE_TEXT_FRAME = (byte) 0x81;  // -127
   
   /**
    * <p>Returns the Websocket OPCODE for this processor.</p>
    * 
    * @return - the Websocket OPCODE for encoding/decoding data for this processor
    */
   byte getOpCode();
   
   /**
    * <p>Unencodes data from a Websocket frame.</p>
    * 
    * @param bytes - the data to unencode
    * @return - the unencoded data
    */
   byte[] unencodeData(byte[] bytes);
   
   /**
    * <p>Encodes the data of a buffer into a Websocket frame.</p>
    * 
    * @param inputBuffer - the input buffer holding the data
    * @param utils - WebsocketUtils
    * @return - the input data with a Websocket frame header
    */
   byte[] frameData(ByteBuffer inputBuffer, WebsocketUtils utils);
   
   /**
    * <p>Encodes the data of a buffer into a Websocket frame.</p>
    * 
    * @param input - the input buffer holding the data
    * @param outputBuffer - the resulting Websocket framed data
    * @param utils - WebsocketUtils
    */
   void frameData(ByteBuffer input, ByteBuffer outputBuffer, WebsocketUtils utils);
}
