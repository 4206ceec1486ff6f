package com.vmware.consoleproxy.async.impl.transfer.websocket;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>Class for processing base64 data. Unencoding decodes the base64 text of a frame; framing
 * encodes the data as base64 and adds a text frame header.</p>
 */
public class WebsocketBase64DataProcessor implements WebsocketDataProcessor {

   @Override
   public byte[] unencodeData(byte[] input) {
      return Base64.decodeBase64(input);
   }

   @Override
   public void frameData(ByteBuffer inputBuffer, ByteBuffer workingBuffer, WebsocketUtils utils) {
      // As in the binary processor: the working buffer is cleared and must hold the whole frame.
      workingBuffer.clear();
      workingBuffer.put(frameData(inputBuffer, utils));
   }

   @Override
   public byte[] frameData(ByteBuffer inputBuffer, WebsocketUtils utils) {
      byte[] input = new byte[inputBuffer.limit() - inputBuffer.position()];
      inputBuffer.get(input);
      // Four characters per three bytes, padded, without line breaks.
      byte[] encoded = Base64.encodeBase64(input);
      byte[] framedData = new byte[encoded.length + utils.getFrameOverheadExcludingMask(encoded)];
      framedData[0] = getOpCode();
      int position = utils.addFrameSize(framedData, 1, encoded.length);
      System.arraycopy(encoded, 0, framedData, position, encoded.length);
      return framedData;
   }

   @Override
   public byte getOpCode() {
      return OPCODE_TEXT_FRAME;
   }

}
