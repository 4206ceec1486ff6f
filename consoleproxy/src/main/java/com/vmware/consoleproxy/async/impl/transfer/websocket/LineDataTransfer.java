/*
 * Runs a one-shot exchange on a channel. It waits until the read buffer holds data, optionally
 * compares that data with an expected response and then discards it. It then does a single write
 * that fills the write buffer with either prefix, output and suffix or, for the transfer named
 * connect that has a WebsocketContext, a CONNECT_ARGV line. The readComplete and writeComplete
 * flags let each step run once across repeated performTransfer calls. performTransfer returns true
 * while waiting for data or right after writing, and false once nothing remains;
 * setReadComplete(true) skips the read step.
 */
package com.vmware.consoleproxy.async.impl.transfer.websocket;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.EventExecutionException;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.ssdc.util.crypto.Crypto;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * Data transfer that first reads the available data from the channel (optionally checking it
 * against an expected response) and then writes either the configured output, surrounded by the
 * optional prefix and suffix, or the connect string to the channel.
 */
public class LineDataTransfer implements IDataTransfer {
   static final Logger log = LoggerHelper.getLogger(LineDataTransfer.class.getName());

   public static final String CONNECT = "connect"; //$NON-NLS-1$

   private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

   /**
    * Twelve random bytes Base64-encode to exactly 16 characters, because 12 is a multiple of 3 and
    * so needs no padding.
    */
   private static final int THUMBPRINT_LENGTH = 12;

   private static final SecureRandom RANDOM = Crypto.getSecureRandom();
   private final ChannelContext channelContext;
   private final String name;

   private final String prefix;
   /**
    * Not final, because setOutput may replace it after construction.
    */
   private byte[] output;
   private final String suffix;
   private final WebsocketContext websocketContext;
   /**
    * When set, the first data read must match this text exactly, or the transfer throws and the
    * connection is rejected.
    */
   private String expectedResponse;
   private boolean readComplete;
   private boolean writeComplete;

   public LineDataTransfer(ChannelContext channelContext, String name) {
      this(channelContext, name, null, null, null, null);
   }

   public LineDataTransfer(ChannelContext channelContext, String name, byte[] output) {
      this(channelContext, name, null, output, null, null);
   }

   public LineDataTransfer(ChannelContext channelContext, String name, String prefix, byte[] output) {
      this(channelContext, name, prefix, output, null, null);
   }

   public LineDataTransfer(ChannelContext channelContext, String name, WebsocketContext websocketContext) {
      this(channelContext, name, null, null, null, websocketContext);
   }

   public LineDataTransfer(ChannelContext channelContext, String name, String prefix, byte[] output, String suffix) {
      this(channelContext, name, prefix, output, suffix, null);
   }

   /**
    * All other constructors delegate here and pass null for what they omit. A null prefix or
    * suffix is simply not written, and a write happens only if output or websocketContext is
    * non-null.
    */
   public LineDataTransfer(ChannelContext channelContext, String name, String prefix, byte[] output, String suffix,
         WebsocketContext websocketContext) {
      this.channelContext = channelContext;
      this.name = name;
      this.prefix = prefix;
      this.output = output;
      this.suffix = suffix;
      this.websocketContext = websocketContext;
   }

   public void setExpectedResponse(String expectedResponse) {
      this.expectedResponse = expectedResponse;
   }

   public void setReadComplete(boolean readComplete) {
      this.readComplete = readComplete;
   }

   public void setOutput(byte[] output) {
      this.output = output;
   }

   @Override
   public boolean performTransfer() throws IOException {
      log.trace("ENTERING {0} [{1}] {2}", getClass().getName(), name, "performTransfer");

      // Read from the ChannelContext's source
      if (!readComplete) {
         ByteBuffer data = channelContext.getReadBuffer().getBuf();
         // A position above zero means bytes were put into the buffer and not yet flipped. At zero
         // the method re-registers channel events and returns true so that a later call can try
         // again.
         if (data.position() <= 0) {
            log.trace("{0} - No data available for read", name);
            channelContext.updateChannelEventRegistrations();
            return true;
         }

         if (expectedResponse != null) {
            // getAsString flips the buffer; the clear below resets position and limit again
            // whichever branch ran.
            String responseString = getAsString(data);
            if (!stringsAreEqual(expectedResponse, responseString)) {
               log.warn("{0} - expected response {1} does not match actual response {2}", name, expectedResponse,
                     responseString);
               // Throwing here leaves readComplete false and skips the write step entirely.
               throw new EventExecutionException("Thumbprint mismatch. Connection rejected");
            }
            log.trace("{0} - expected response matches: {1}", name, expectedResponse);
         } else {
            if (log.isTraceEnabled()) {
               log.trace("{0} - got data {1}.", name, getAsString(data));
            }
         }

         // The received bytes are discarded, not forwarded anywhere.
         data.clear();
         readComplete = true;
         log.trace("{0} read complete.", name);
      }

      // Write to the ChannelContext's sink
      if (!writeComplete && (output != null || this.websocketContext != null)) {
         BufferContext buffer = channelContext.getWriteBuffer();
         loadBuffer(buffer);
         writeComplete = true;
         // After loading the buffer it returns true, so the next call finds both flags set and
         // returns false.
         channelContext.updateChannelEventRegistrations();
         return true;
      }

      // Finally - nothing left to do
      log.trace("Returning COMPLETE from {0} [{1}]", getClass().getName(), name);
      return false;
   }

   @Override
   public void performClose(ChannelContext channelContext) throws IOException {
   }

   public byte[] generateThumbprint() {
      byte[] input = new byte[THUMBPRINT_LENGTH];
      for (int i = 0; i < input.length; i++) {
         // random characters in the range '0' .. 'y'
         input[i] = (byte) (RANDOM.nextInt(74) + 48);
      }
      // Returns the Base64 bytes, 16 of them for the 12 input bytes.
      return Base64.encodeBase64(input);
   }

   private void loadBuffer(BufferContext buffer) {
      // The name must equal CONNECT exactly; any other name falls back to the standard output even
      // when a websocketContext is present.
      if (CONNECT.equals(name) && this.websocketContext != null) {
         loadConnectString(buffer);
      } else {
         loadStandardOutput(buffer);
      }
   }

   private void loadConnectString(BufferContext buffer) {
      // URL-encoding removes spaces and line breaks from the config, so the line has exactly three
      // space-separated words and ends in CRLF.
      String connectString = "CONNECT_ARGV " + encodeConnectString(this.websocketContext.getVmxConfig())
            + " mks\r\n";
      log.trace("{0} - Connecting with string: {1}", name, connectString);
      buffer.put(connectString.getBytes());
   }

   private void loadStandardOutput(BufferContext buffer) {
      log.trace("{0} - Populating write buffer with {1} bytes: {2}", name,
            prefix == null ? output.length : (output.length + prefix.length()), output);
      if (prefix != null) {
         buffer.put(prefix.getBytes()); // Do not put the string directly
      }
      buffer.put(output); // Do not put the string directly

      if (suffix != null) {
         buffer.put(suffix.getBytes()); // Do not put the string directly
      }
      log.trace("{0} - Buffer is loaded.", name);
   }

   /**
    * URLEncoder turns "a b" into "a+b", and the replacement gives "a%20b". A literal plus in the
    * input is already encoded as %2B, so the replacement leaves it alone.
    */
   private String encodeConnectString(String input) {
      log.trace("{0} - Preparing to encode: {1}", name, input);
      try {
         String encodedString = URLEncoder.encode(input, ENCODING);

         // Spaces are encoded as %20 instead of +
         encodedString = encodedString.replaceAll("\\+", "%20"); //$NON-NLS-1$
         return encodedString;
      } catch (UnsupportedEncodingException e) {
         // Will never arise for UTF-8 encoding
         log.error(e, e.getMessage());
         throw new AssertionError("Invalid encoding", e); //$NON-NLS-1$
      }
   }

   private String getAsString(ByteBuffer buffer) {
      buffer.flip();
      // Decodes bytes 0 to limit with the platform default charset. For example, 5 bytes read
      // leave position at 5; the flip sets limit to 5, giving a 5-byte string.
      return new String(buffer.array(), 0, buffer.limit());
   }

   private boolean stringsAreEqual(String left, String right) {
      if (left == null || right == null) {
         return false;
      }

      // Every overlapping character is checked with no early exit, so the running time does not
      // depend on where the first difference lies. "abc" against "abd" runs three comparisons and
      // returns false, and differing lengths always give false.
      int length = Math.min(left.length(), right.length());
      boolean stringsAreEqual = left.length() == right.length();
      for (int i = 0; i < length; i++) {
         if (left.charAt(i) != right.charAt(i)) {
            stringsAreEqual = false;
         }
      }

      return stringsAreEqual;
   }

}
