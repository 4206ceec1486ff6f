/*
 * Builds binary WebSocket frames: the 0x82 opcode byte, then the length field that WebsocketUtils
 * writes, then the payload. Incoming data needs no decoding and is returned as the same array.
 */
package com.vmware.consoleproxy.async.impl.transfer.websocket;

import java.nio.ByteBuffer;

/**
 * <p>Class for processing binary data. Unencoding returns the data as-is; framing adds a binary frame header.</p>
 * 
 *
 */
public class WebsocketBinaryDataProcessor implements WebsocketDataProcessor {
   
   @Override
   public byte[] unencodeData(byte[] input) {
      return input;
   }
   
   @Override
   public void frameData(ByteBuffer inputBuffer, ByteBuffer workingBuffer, WebsocketUtils utils) {
      // Clearing discards whatever the working buffer held before the new frame is put in at
      // position zero.
      workingBuffer.clear();
      workingBuffer.put(frameData(inputBuffer, utils));
   }
   
   @Override
   public byte[] frameData(ByteBuffer inputBuffer, WebsocketUtils utils) {
      // The payload is the bytes between position and limit. Position 0 and limit 10 give 10
      // bytes, and the get below advances position to the limit.
      int inputDataSize = inputBuffer.limit() - inputBuffer.position();
      int frameOverhead = utils.getFrameOverheadExcludingMask(inputDataSize);
      byte[] framedData = new byte[inputDataSize + frameOverhead];
      framedData[0] = getOpCode();
      // addFrameSize writes the length starting at index 1 and returns the index just after it,
      // which is where the payload copy begins.
      int position = utils.addFrameSize(framedData, 1, inputDataSize);
      inputBuffer.get(framedData, position, inputDataSize);
      return framedData;
   }

   @Override
   public byte getOpCode() {
      return OPCODE_BINARY_FRAME;
   }
   
}
