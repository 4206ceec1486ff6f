package com.vmware.consoleproxy.async.impl.transfer.line;

import com.vmware.consoleproxy.async.impl.BufferContext;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One line of the authd exchange, held without its line end while the line handlers inspect and
 * rewrite it. Bytes and chars map one to one (ISO-8859-1), so unchanged lines pass through as they
 * came.
 */
public class LineContext {
   private static final String LINE_END = "\r\n"; //$NON-NLS-1$

   private String _line;

   public LineContext(String line) {
      _line = line;
   }

   public String getLine() {
      return _line;
   }

   public void setLine(String line) {
      _line = line;
   }

   /**
    * Appends the line and CRLF to the buffer, growing it if needed.
    */
   public void write(BufferContext buf) {
      buf.put(ByteBuffer.wrap((_line + LINE_END).getBytes(StandardCharsets.ISO_8859_1)));
   }
}
