package com.vmware.consoleproxy.async.impl.transfer.websocket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * <p>Class for processing UTF-8 data. Each byte is carried as the character of the same unsigned
 * value (0-255), so bytes from 0x80 on take two bytes in the UTF-8 text. Unencoding maps the
 * characters back to bytes; framing maps the bytes to characters and frames the UTF-8 text as the
 * binary processor does, with a text opcode.</p>
 */
public class WebsocketUtf8DataProcessor extends WebsocketBinaryDataProcessor {

   @Override
   public byte[] unencodeData(byte[] input) {
      String text = new String(input, StandardCharsets.UTF_8);
      byte[] data = new byte[text.length()];
      for (int i = 0; i < data.length; i++) {
         data[i] = (byte) text.charAt(i);
      }
      return data;
   }

   @Override
   public byte[] frameData(ByteBuffer inputBuffer, WebsocketUtils utils) {
      StringBuilder text = new StringBuilder(inputBuffer.remaining());
      while (inputBuffer.hasRemaining()) {
         text.append((char) (inputBuffer.get() & 0xff));
      }
      return super.frameData(ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8)), utils);
   }

   @Override
   public byte getOpCode() {
      return OPCODE_TEXT_FRAME;
   }

}
