package com.vmware.consoleproxy.async.impl.transfer.websocket;

import com.vmware.consoleproxy.async.Constants;
import com.vmware.consoleproxy.async.EventExecutionException;
import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * Generic websocket helper methods - may be used wherever any content needs to be written, read or
 * parsed from websocket data.
 *
 */
public class WebsocketUtils {

   /**
    * Logging object.
    */
   private static final Logger log = LoggerHelper.getLogger(WebsocketUtils.class.getName());

   /**
    * A length below 126 fits the 7-bit length field. 126 is the marker for a 16-bit extended
    * length, and 65536 is the first length that 16 bits cannot hold.
    */
   private static final int SMALL_FRAME_DATA_LEN = 126;
   private static final int MEDIUM_FRAME_DATA_LEN = 65536;
   /**
    * This GUID is fixed by RFC 6455 and is appended to the client key to derive
    * Sec-WebSocket-Accept.
    */
   private static final String MAGIC_STRING = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

   // SMALL
   private static final int FRAME_MASK_LENGTH = 4;
   /**
    * Overheads are counted in bytes.
    */
   private static final int FRAME_HEADER_OVERHEAD = 1;
   private static final int SMALL_FRAME_SIZE_OVERHEAD = 1;
   private static final int EXT_SIZE_OVERHEAD = 1;

   // MEDIUM
   private static final int MEDIUM_FRAME_SIZE_OVERHEAD = 2;

   // LARGE
   private static final int LARGE_FRAME_SIZE_OVERHEAD = 8;

   /**
    * The text frame opcode, used with the BASE64 and UTF8 protocols.
    */
   private static final byte TEXT_ENCODING = WebsocketDataProcessor.OPCODE_TEXT_FRAME;

   /**
    * The binary frame opcode, used with the BINARY protocol.
    */
   private static final byte BINARY_ENCODING = WebsocketDataProcessor.OPCODE_BINARY_FRAME;

   /**
    * Key for the RFB version response in the protocol response maps.
    */
   private static final String RFB_VERSION_KEY = "rfbVersion";

   /**
    * RFB version to be returned when serving requests.
    */
   private static final String RFB_VERSION_3_8 = "RFB 003.008\n";
   /**
    * This ends with the header name, so the accept key is appended straight after it.
    */
   private final static String INITIAL_RESPONSE_1 =
           "HTTP/1.1 101 Switching Protocols\r\n" +
                   "Connection: Upgrade\r\n" +
                   "Upgrade: websocket\r\n" +
                   "Sec-WebSocket-Accept: ";

   private static final String CR_LF = "\r\n";
   private final static String INITIAL_RESPONSE_2 = "Sec-WebSocket-Protocol: ";

   /**
    * Key for the security types response in the protocol response maps.
    */
   private static final String SECURITY_TYPES_KEY = "securityTypes";
   private static final byte SECURITY_TYPE_INVALID = 0;
   private static final byte SECURITY_TYPE_NONE = 1;

   @SuppressWarnings("UnusedDeclaration")
   private static final byte SECURITY_TYPE_VNC_AUTHENTICATION = 2;

   /**
    * Key for the accept security response in the protocol response maps.
    */
   private static final String ACCEPT_SECURITY_KEY = "acceptSecurity";

   /**
    * Security accepted message for the UTF8 and BINARY protocols.
    */
   private static final byte[] ACCEPT_SECURITY_OK = new byte[]{0, 0, 0, 0};

   /**
    * Key for the connect info vmx response in the protocol response maps.
    */
   private static final String CONNECT_INFO_VMX_KEY = "connectInfoVmx";
   private static final String CONNECT_INFO_VMX_MSG = "connect info vmx\n";

   /**
    * Protocol response maps, keyed by {@link ProtocolType}.
    */
   private static final Map<ProtocolType, Map<String, byte[]>> PROTOCOL_RESPONSES = new HashMap<ProtocolType, Map<String, byte[]>>(3);

   /**
    * Builds an unmasked server frame: the encoding byte, then one length byte, then the message.
    * The single length byte only carries lengths up to 125 with the mask bit clear. Example: "RFB
    * 003.008\n" is 12 bytes and gives a 14-byte array {encoding, 12, ...}.
    */
   private static byte[] createHandshakeByteArray(byte encoding, byte[] msg) {
      byte dataSize = (byte) msg.length;
      byte[] out = new byte[msg.length + 2];
      out[0] = encoding;
      out[1] = dataSize;
      System.arraycopy(msg, 0, out, 2, msg.length);
      return out;
   }

   /*
    * Construct the protocol response maps.
    */
   static {
      // All three maps hold the same four keys. The getters below look up the protocol type
      // without a check, so a type with no map here throws NullPointerException.
      Map<String, byte[]> base64Map = new HashMap<String, byte[]>(4);
      base64Map.put(RFB_VERSION_KEY, createHandshakeByteArray(TEXT_ENCODING, Base64.encodeBase64(RFB_VERSION_3_8.getBytes())));
      base64Map.put(SECURITY_TYPES_KEY, createHandshakeByteArray(TEXT_ENCODING, new byte[]{65, 81, 69, 61}));
      base64Map.put(ACCEPT_SECURITY_KEY, createHandshakeByteArray(TEXT_ENCODING, new byte[]{65, 65, 65, 65, 65, 65, 61, 61}));
      base64Map.put(CONNECT_INFO_VMX_KEY, createHandshakeByteArray(TEXT_ENCODING, Base64.encodeBase64(CONNECT_INFO_VMX_MSG.getBytes())));

      Map<String, byte[]> utf8Map = new HashMap<String, byte[]>(4);
      utf8Map.put(RFB_VERSION_KEY, createHandshakeByteArray(TEXT_ENCODING, RFB_VERSION_3_8.getBytes()));
      // In the RFB security-types message the first byte is the number of offered types and the
      // second is the type. Here that is one type, None.
      utf8Map.put(SECURITY_TYPES_KEY, createHandshakeByteArray(TEXT_ENCODING, new byte[]{SECURITY_TYPE_NONE, SECURITY_TYPE_NONE}));
      // Four zero bytes form the 32-bit RFB security result for success.
      utf8Map.put(ACCEPT_SECURITY_KEY, createHandshakeByteArray(TEXT_ENCODING, ACCEPT_SECURITY_OK));
      utf8Map.put(CONNECT_INFO_VMX_KEY, createHandshakeByteArray(TEXT_ENCODING, CONNECT_INFO_VMX_MSG.getBytes()));

      Map<String, byte[]> binaryMap = new HashMap<String, byte[]>(4);
      binaryMap.put(RFB_VERSION_KEY, createHandshakeByteArray(BINARY_ENCODING, RFB_VERSION_3_8.getBytes()));
      binaryMap.put(SECURITY_TYPES_KEY, createHandshakeByteArray(BINARY_ENCODING, new byte[]{SECURITY_TYPE_NONE, SECURITY_TYPE_NONE}));
      binaryMap.put(ACCEPT_SECURITY_KEY, createHandshakeByteArray(BINARY_ENCODING, ACCEPT_SECURITY_OK));
      binaryMap.put(CONNECT_INFO_VMX_KEY, createHandshakeByteArray(BINARY_ENCODING, CONNECT_INFO_VMX_MSG.getBytes()));

      PROTOCOL_RESPONSES.put(ProtocolType.BASE64, base64Map);
      PROTOCOL_RESPONSES.put(ProtocolType.UTF8, utf8Map);
      PROTOCOL_RESPONSES.put(ProtocolType.BINARY, binaryMap);
   }

   private final WebsocketDataProcessor base64Processor = new WebsocketBase64DataProcessor();
   private final WebsocketDataProcessor utf8Processor = new WebsocketUtf8DataProcessor();
   private final WebsocketDataProcessor binaryProcessor = new WebsocketBinaryDataProcessor();
   private final Set<Integer> portsWhitelist;

   public WebsocketUtils(final ConsoleProxyConfigurationService consoleProxyConfigurationService) {
      this.portsWhitelist = generateWhitelist(consoleProxyConfigurationService);
   }

   /**
    * Checks the validity of a target port.
    *
    * Valid ports are determined using the console port whitelist configured
    * in the {@link ConsoleProxyConfigurationService}.
    *
    * If there are no valid ports in the whitelist configuration or if no
    * whitelist configuration was defined, only the default console port
    * is white listed.
    *
    * If the whitelist configuration is valid, the default console port
    * will be excluded, and only the ports in the whitelist configuration
    * will be valid.
    *
    * @param port the port to be checked for validity
    * @return true if the port is valid, otherwise false.
    */
   public boolean isValidPort(final int port) {
      return portsWhitelist.contains(port);
   }

   /**
    * Unframes the next frame available in the input buffer, and returns its content.
    *
    * @param websocketContext the websocket context, must not be null.
    * @return the data unframed and unmasked from the input buffer, decoded by the data processor of the
    *         protocol in use, or null if the input buffer holds no complete frame.
    */
   public byte[] getNextFrameData(final ByteBuffer inputBuffer,
                                  final WebsocketContext websocketContext) {
      // Returns null when no complete frame is buffered; the buffer position is left at the frame
      // start.
      return unframeData(inputBuffer, selectDataProcessor(websocketContext.getProtocolType()));
   }

   public void createNextFrame(final ByteBuffer inputBuffer,
                               final ByteBuffer workingBuffer,
                               final WebsocketContext websocketContext) {
      frameData(inputBuffer,
              workingBuffer,
              selectDataProcessor(websocketContext.getProtocolType()));
   }


   /**
    * Returns the hardcoded response buffer for the connect info vmx request. Will be in the appropriate
    * representation based on the value of input {@link WebsocketContext}.
    */
   public byte[] getConnectInfoVmx(final WebsocketContext websocketContext) {
      return PROTOCOL_RESPONSES.get(websocketContext.getProtocolType()).get(CONNECT_INFO_VMX_KEY);
   }


   /**
    * Returns the hardcoded response buffer for the security types request. Will be in the appropriate
    * representation based on the value of input {@link WebsocketContext}.
    */
   public byte[] getSecurityTypes(final WebsocketContext websocketContext) {
      return PROTOCOL_RESPONSES.get(websocketContext.getProtocolType()).get(SECURITY_TYPES_KEY);
   }

   /**
    * Returns the hardcoded response buffer for the accept security request. Will be in the appropriate
    * representation based on the value of input {@link WebsocketContext}.
    */
   public byte[] getAcceptSecurity(final WebsocketContext websocketContext) {
      return PROTOCOL_RESPONSES.get(websocketContext.getProtocolType()).get(ACCEPT_SECURITY_KEY);
   }

   /**
    * Returns the hardcoded response buffer for the rfb version request. Will be in the appropriate
    * representation based on the value of input {@link WebsocketContext}.
    */
   public byte[] getRfb(final WebsocketContext websocketContext) {
      return PROTOCOL_RESPONSES.get(websocketContext.getProtocolType()).get(RFB_VERSION_KEY);
   }

   /**
    * Obtains the frame overhead - this includes the frame overhead and mask length.
    *
    * @param frameDataLength the length of the data.
    * @return the total overhead used for creating a frame for data of the input length.
    */
   public int getFrameOverheadIncludingMask(final int frameDataLength) {
      // Example: 10 bytes of data give 2 header bytes + 4 mask bytes = 6.
      return getFrameOverheadExcludingMask(frameDataLength) + FRAME_MASK_LENGTH;
   }

   /**
    * Obtains the frame overhead - this includes only the frame overhead and not the mask length.
    *
    * @param data the data to be included in the frame.
    * @return the total overhead used for creating the frame - not including the mask.
    */
   public int getFrameOverheadExcludingMask(byte[] data) {
      return getFrameOverheadExcludingMask(data.length);
   }

   /**
    * Obtains the frame overhead - this includes only the frame overhead and not the mask length.
    *
    * @param frameLength the length of the data to be included in the frame.
    * @return the total overhead used for creating the frame - not including the mask.
    */
   public int getFrameOverheadExcludingMask(int frameLength) {
      // Example: 100 bytes of data need 2 bytes, the opcode byte and the length byte.
      if (frameLength < SMALL_FRAME_DATA_LEN) {
         return FRAME_HEADER_OVERHEAD
                 + SMALL_FRAME_SIZE_OVERHEAD;
      } else if (frameLength < MEDIUM_FRAME_DATA_LEN) {
         return FRAME_HEADER_OVERHEAD
                 + SMALL_FRAME_SIZE_OVERHEAD
                 + MEDIUM_FRAME_SIZE_OVERHEAD;
      } else {
         // large frame
         return FRAME_HEADER_OVERHEAD
                 + SMALL_FRAME_SIZE_OVERHEAD
                 + LARGE_FRAME_SIZE_OVERHEAD;
      }
   }

   /**
    * Returns the response to send the client during the initial part of the handshake.
    *
    * @param websocketContext the websocket context holding the client headers and the selected protocol.
    * @return the byte array to return in the initial response.
    */
   public byte[] getInitialResponsePayload(final WebsocketContext websocketContext) {
      // Status line and headers, a blank line, then the connect info vmx frame, all sent back in
      // one buffer.
      StringBuilder payload = new StringBuilder(INITIAL_RESPONSE_1);
      String clientKey = websocketContext.getHeader("Sec-WebSocket-Key");
      String acceptKey = generateAcceptKey(clientKey);

      payload.append(acceptKey).append(CR_LF);
      payload.append(INITIAL_RESPONSE_2);
      payload.append(websocketContext.getProtocolType().getName());

      // carriage return and line feed
      payload.append(CR_LF).append(CR_LF);

      byte[] rfbArray = getConnectInfoVmx(websocketContext);
      byte[] bytes = new byte[payload.length() + rfbArray.length];
      System.arraycopy(payload.toString().getBytes(), 0, bytes, 0, payload.length());
      // The frame starts right after the blank line that ends the headers.
      System.arraycopy(rfbArray, 0, bytes, payload.length(), rfbArray.length);
      return bytes;
   }

   /**
    * Selects the protocol type best matching the protocol header passed in.
    *
    * @param clientProtocols the client protocols string as returned by the client;
    *                        this string should have been obtained from the websocket-protocol header.
    * @return the protocol type as a valid {@link ProtocolType} object, if a valid
    *         protocol type exists, otherwise null.
    */
   public ProtocolType selectProtocolType(final String clientProtocols) {
      if (clientProtocols == null) {
         return null;
      }

      // Splits on commas and ignores the whitespace around them, so "a , b" gives ["a", "b"].
      String[] types = clientProtocols.split("\\s*,\\s*");
      ArrayList<ProtocolType> supportedTypes = new ArrayList<>(types.length);

      for (final String type : types) {
         ProtocolType protocolType = ProtocolType.getProtocolType(type);
         if (protocolType == null) {
            log.trace("Unknown protocol type: {0}", type);
         } else {
            supportedTypes.add(protocolType);
         }
      }

      /*
       * Sort in natural order; the first type is the one selected
       */
      Collections.sort(supportedTypes);

      if (supportedTypes.isEmpty()) {
         return null;
      } else {
         return supportedTypes.get(0);
      }
   }


   /**
    * Adds frame overhead describing the size to the input byte array.
    */
   public int addFrameSize(final byte[] outputBuffer, int outputBufferPos, final int frameDataLen) {
      // Writes the server's payload-length field with the mask bit clear and returns the next
      // write position. Example: 300 is written as 126, 1, 44. Lengths of 65536 or more throw.
      if (frameDataLen < SMALL_FRAME_DATA_LEN) {
         // Frame length fits in one byte
         outputBuffer[outputBufferPos++] = (byte) frameDataLen;
      } else if (frameDataLen < MEDIUM_FRAME_DATA_LEN) {
         // Medium-length frame
         outputBuffer[outputBufferPos++] = (byte) SMALL_FRAME_DATA_LEN;
         byte b = (byte) (frameDataLen >> 8);
         outputBuffer[outputBufferPos++] = b;
         b = (byte) frameDataLen;
         outputBuffer[outputBufferPos++] = b;
      } else {
         throw new IllegalArgumentException("Large frames are not supported.");
      }

      return outputBufferPos;
   }

   /**
    * Same encoding as above, but it advances the buffer position. The buffer needs 1 or 3 bytes
    * remaining, otherwise put throws BufferOverflowException.
    */
   public void addFrameSize(final ByteBuffer outputBuffer, final int frameDataLen) {
      if (frameDataLen < SMALL_FRAME_DATA_LEN) {
         // Frame length fits in one byte
         outputBuffer.put((byte) frameDataLen);
      } else if (frameDataLen < MEDIUM_FRAME_DATA_LEN) {
         // Medium-length frame
         outputBuffer.put((byte) SMALL_FRAME_DATA_LEN);
         byte b = (byte) (frameDataLen >> 8);
         outputBuffer.put(b);
         b = (byte) frameDataLen;
         outputBuffer.put(b);
      } else {
         throw new IllegalArgumentException("Large frames are not supported.");
      }
   }


   /**
    * <p>A public implementation of the unframeData method, that considers only the input and operates
    * on byte arrays instead of {@link ByteBuffer}s.</p>
    * All frames coming from the client are as-follows:
    *
    * <pre>
    *  0                   1                   2                   3
    *  0 1 2 3 4 5 6 7 8 9 a b c d e f 0 1 2 3 4 5 6 7 8 9 a b c d e f
    * +-+-+-+-+-------+-+-------------+-------------------------------+
    * |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
    * |I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
    * |N|V|V|V|       |S|             |   (if payload len==126/127)   |
    * | |1|2|3|       |K|             |                               |
    * +-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
    * |     Extended payload length continued, if payload len == 127  |
    * + - - - - - - - - - - - - - - - +-------------------------------+
    * |                               |Masking-key, if MASK set to 1  |
    * +-------------------------------+-------------------------------+
    * | Masking-key (continued)       |          Payload Data         |
    * +-------------------------------- - - - - - - - - - - - - - - - +
    * :                     Payload Data continued ...                :
    * + - - - - - - - - - - - - - - - +-------------------------------+
    * |                     Payload Data continued ...                |
    * +---------------------------------------------------------------+
    * </pre>
    * All bytes following the mask are unmasked into the returned byte array; no further decoding is done.
    *
    * @param inputBytes the input byte array from which the data will be unframed.
    */
   public byte[] unframeData(byte[] inputBytes) {

      // The frame's length field is used only to find the mask. Every byte after the mask is
      // unmasked, so the input should hold exactly one frame.
      if (inputBytes.length < 2) {
         throw new IllegalArgumentException("Incomplete websocket frame.");
      }

      int headerLen = findStartOfMask(inputBytes);
      if (inputBytes.length < headerLen + FRAME_MASK_LENGTH) {
         throw new IllegalArgumentException("Incomplete websocket frame.");
      }
      int inputBuffPos = headerLen;

      byte[] mask = new byte[FRAME_MASK_LENGTH];
      int maskPos = 0;
      while (maskPos < mask.length) {
         mask[maskPos++] = inputBytes[inputBuffPos++];
      }

      byte[] data = new byte[inputBytes.length - inputBuffPos];
      for (int i = 0; i < data.length; i++) {

         // The mask repeats every 4 bytes, so byte i is XORed with mask[i % 4].
         byte maskByte = mask[i % mask.length];
         data[i] = (byte) (inputBytes[inputBuffPos++] ^ maskByte);
      }

      return data;
   }

   private int findStartOfMask(byte[] inputBytes) {
      // The low 7 bits hold the length marker; the top bit is the MASK flag.
      int frameLen = (inputBytes[1] & 0x7f);

      if (frameLen < SMALL_FRAME_DATA_LEN) {
         // no more frame size data - start of mask is here.
         return 2;
      }

      // A marker of 126 means a 2-byte header plus 2 extended length bytes, so the mask starts at
      // offset 4.
      if (frameLen == SMALL_FRAME_DATA_LEN) {
         // medium-length data - the mask follows the two extended length bytes
         return 4;
      } else {
         // large data - the mask follows the eight extended length bytes
         return 2 + LARGE_FRAME_SIZE_OVERHEAD;
      }
   }

   /**
    * Tells whether the first length bytes of data hold a whole client frame: header, mask and payload.
    */
   public boolean isCompleteFrame(final byte[] data, final int length) {
      if (length < 2) {
         return false;
      }
      final int headerLen = findStartOfMask(data);
      if (length < headerLen) {
         return false;
      }
      long frameLen = (headerLen == 2) ? (data[1] & 0x7f) : 0;
      for (int i = 2; i < headerLen; i++) {
         frameLen = (frameLen << 8) | toIntValue(data[i]);
      }
      return length >= headerLen + FRAME_MASK_LENGTH + frameLen;
   }

   /**
    * Per RFC 6455 the accept value is Base64 of the SHA-1 of the client key followed by the GUID.
    * The 20-byte digest always encodes to 28 characters. Every Java platform must provide SHA-1,
    * so the catch is not expected to run.
    */
   private String generateAcceptKey(String clientKey) {
      String accept = clientKey + MAGIC_STRING;

      try {
         MessageDigest md = MessageDigest.getInstance("SHA-1");
         md.update(accept.getBytes());
         byte[] digest = md.digest();
         byte[] encoded = Base64.encodeBase64(digest);
         accept = new String(encoded);

         log.trace("Encoded accept string: {0}", accept);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalArgumentException("Unable to create accept string", e);
      }

      return accept;
   }

   private int toIntValue(byte b) {
      return b & 0xff;
   }

   /**
    * Lists unsigned byte values separated by commas, up to maxBytes of them. Example: {-1, 2}
    * gives "255,2".
    */
   private String toDebugString(byte[] data, int maxBytes) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < data.length && i < maxBytes; i++) {
         if (i > 0) {
            builder.append(",");
         }
         builder.append(toIntValue(data[i]));
      }

      return builder.toString();
   }

   /**
    * <p>Unframes the next websocket frame in the incoming data, and returns its unmasked and decoded
    * payload.</p>
    * <p>If the frame is not wholly contained within the buffer, the buffer position is rewound
    * to the start of the frame and null is returned, so that reading continues once more data
    * has arrived.</p>
    * <p>Note that any input/output buffers must be in read-mode on input to this method and will remain in
    * read-mode on exit</p>
    *
    * @param inputBuffer    the buffer containing potentially one or more frames of data
    * @param dataProcessor  the data processor to process data with
    * @return the data of the next frame in the input buffer, or null if the input buffer holds no
    *         complete frame.
    */
   private byte[] unframeData(final ByteBuffer inputBuffer,
                              final WebsocketDataProcessor dataProcessor) {

      /*
       * If position is >= limit, a client disconnection will have occurred already.
       */
      if (inputBuffer.position() >= inputBuffer.limit()) {
         return null;
      }

      // Every incomplete-frame path rewinds to this position. The next call then re-reads the
      // whole frame once more bytes have been appended.
      final int frameStart = inputBuffer.position();

      // opcode
      byte b = inputBuffer.get();
      // A frame with another opcode is only logged; it is still unmasked and decoded below.
      if (b != dataProcessor.getOpCode()) {
         log.warn("Unsupported op code: {0}", toIntValue(b));
      }

      if (!inputBuffer.hasRemaining()) {
         rewindIncompleteFrame(inputBuffer, frameStart);
         return null;
      }

      // mask and frame length
      b = inputBuffer.get();

      // The top bit is the MASK flag and is dropped here. A 4-byte mask is always read after the
      // length, whether or not the flag was set.
      int frameLen = (b & 0x7f);
      // 127 announces a 64-bit length. That throws instead of returning null, so the caller sees
      // an exception rather than a pending read.
      if (frameLen > 125) {
         if (frameLen > SMALL_FRAME_DATA_LEN) {
            throw new UnsupportedOperationException("No support for large frames!");
         } else {
            // medium-length data, possibly split into two buffers
            if (inputBuffer.remaining() < MEDIUM_FRAME_SIZE_OVERHEAD) {
               rewindIncompleteFrame(inputBuffer, frameStart);
               return null;
            }
            // Read next two bytes to obtain variable frame size
            int msb = toIntValue(inputBuffer.get());
            int lsb = toIntValue(inputBuffer.get());

            // The length is big-endian, so msb 1 and lsb 44 give 256 + 44 = 300 bytes.
            frameLen = msb << 8;
            frameLen |= lsb;
         }
      }

      /*
       * Check whether the buffer holds the whole frame; if not, rewind the position.
       */
      if (frameLen + FRAME_MASK_LENGTH > inputBuffer.remaining()) {
         // meaning we have an incomplete frame in the buffer.
         log.trace("Incomplete data frame in buffer");

         // The frame and its 4-byte mask do not fit in what remains, so nothing is consumed.
         rewindIncompleteFrame(inputBuffer, frameStart);

         // A rewind to 0 means the frame starts at the buffer's start and still does not fit.
         // Waiting cannot help unless the buffer is larger, and null is still returned.
         if (inputBuffer.position() == 0) {
            /*
             * This shouldn't happen because the size of the read
             * buffer should be large enough to accommodate any data frame
             * sent to the proxy.
             */
            log.fatal("Buffer too small for frame!");
         }
         return null;
      }

      byte[] mask = new byte[FRAME_MASK_LENGTH];
      for (int maskPos = 0; maskPos < mask.length; maskPos++) {
         mask[maskPos] = inputBuffer.get();
      }

      // Exactly frameLen bytes are consumed. Any following frames stay in the buffer, one frame
      // per call.
      byte[] data = new byte[frameLen];
      for (int i = 0; i < data.length; i++) {

         byte currentByte = inputBuffer.get();

         // Use position of byte for mask calculation (octet i) % 4
         byte maskByte = mask[i % mask.length];

         // bitwise xor the mask and the byte.
         data[i] = (byte) (currentByte ^ maskByte);
      }

      // Let the data processor decode the data, if necessary
      byte[] decodedData = dataProcessor.unencodeData(data);

      // The guard avoids building the debug string when tracing is off.
      if (log.isTraceEnabled()) {
         log.trace("Unframed data: {0}", toDebugString(decodedData, 100));
      }

      return decodedData;
   }


   private void rewindIncompleteFrame(final ByteBuffer inputBuffer, final int frameStart) {
      inputBuffer.position(frameStart);
   }

   /**
    * This will create an output frame for the input data.
    *
    * @param inputBuffer    the input buffer containing data.
    * @param workingBuffer  the temporary working buffer for processing.
    * @param dataProcessor  the data processor to be used for processing the data.
    */
   private void frameData(final ByteBuffer inputBuffer,
                          final ByteBuffer workingBuffer,
                          final WebsocketDataProcessor dataProcessor) {
      // With no input, the working buffer is cleared so nothing is sent.
      if (inputBuffer.position() >= inputBuffer.limit()) {
         workingBuffer.clear();
         return;
      }

      dataProcessor.frameData(inputBuffer, workingBuffer, this);
   }

   private WebsocketDataProcessor selectDataProcessor(final ProtocolType protocolType) {
      // A null protocol type throws NullPointerException from the switch before any case is tried.
      switch (protocolType) {

         case UTF8:
            return utf8Processor;

         case BASE64:
            return base64Processor;

         case BINARY:
            return binaryProcessor;

         default:
            throw new EventExecutionException("Unkown protocol type: " + protocolType);
      }
   }

   /**
    * A null service, a null value or a blank value all give null, which means the default port is
    * used.
    */
   private String getWhitelistString(final ConsoleProxyConfigurationService consoleProxyConfigurationService) {
      if (null == consoleProxyConfigurationService) {
         return null;
      }

      String whitelistString = consoleProxyConfigurationService.getConsolePortWhiteList();
      if (whitelistString == null) {
         return null;
      } else {
         whitelistString = whitelistString.trim();
         if (whitelistString.length() == 0) {
            return null;
         } else {
            return whitelistString;
         }
      }
   }

   /**
    * Generates the whitelist of valid ports based on the configured console port whitelist,
    * or on the default.
    *
    * Note that if the configuration value is not present, or if there is any problem parsing the value,
    * only the default console port will be allowed.
    */
   private Set<Integer> generateWhitelist(final ConsoleProxyConfigurationService consoleProxyConfigurationService) {

      final String whitelistString = getWhitelistString(consoleProxyConfigurationService);

      // The default is an immutable one-element set. A valid list replaces it entirely rather than
      // adding to it.
      Set<Integer> whitelist = Collections.singleton(Constants.ConfigurationProperties.DEFAULT_CONSOLE_PORT);

      if (whitelistString != null) {
         Set<Integer> ports = new HashSet<Integer>();
         try {
            // The value is split on whitespace, so "1000 2000" gives {1000, 2000}. It was trimmed
            // earlier, so no empty first token appears.
            for (final String portString : whitelistString.split("\\s+")) {
               ports.add(Integer.parseInt(portString));
            }
            // Reached only if every token parsed; one bad token keeps the default for the whole
            // list.
            whitelist = ports;
            log.trace("Whitelist ports set to: {0}", whitelist);

         } catch (NumberFormatException e) {
            log.warn("Invalid port string: {0} - default ports will be used.", whitelistString);
         }
      }

      return whitelist;
   }


}
