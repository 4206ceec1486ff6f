package com.vmware.consoleproxy.async.impl.transfer.websocket;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>Class for processing base64 data. Unencoding decodes the base64 text of a frame; framing
 * encodes the data as base64 and frames it as the binary processor does, with a text opcode.</p>
 */
public class WebsocketBase64DataProcessor extends WebsocketBinaryDataProcessor {

   @Override
   public byte[] unencodeData(byte[] input) {
      return Base64.decodeBase64(input);
   }

   @Override
   public byte[] frameData(ByteBuffer inputBuffer, WebsocketUtils utils) {
      byte[] input = new byte[inputBuffer.remaining()];
      inputBuffer.get(input);
      // Four characters per three bytes, padded, without line breaks.
      return super.frameData(ByteBuffer.wrap(Base64.encodeBase64(input)), utils);
   }

   @Override
   public byte getOpCode() {
      return OPCODE_TEXT_FRAME;
   }

}
