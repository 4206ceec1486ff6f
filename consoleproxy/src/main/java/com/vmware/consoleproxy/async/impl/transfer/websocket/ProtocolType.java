package com.vmware.consoleproxy.async.impl.transfer.websocket;

/**
 * The websocket subprotocols a browser console may ask for in Sec-WebSocket-Protocol. The
 * declaration order is the order of preference: {@link WebsocketUtils#selectProtocolType(String)}
 * sorts the offered types in natural order and takes the first.
 */
public enum ProtocolType {

   /**
    * Raw bytes in binary frames.
    */
   BINARY("binary"),

   /**
    * Base64 text in text frames.
    */
   BASE64("base64"),

   /**
    * Every byte carried as the character of the same value (0-255), UTF-8 encoded, in text frames.
    */
   UTF8("uint8utf8");

   private final String name;

   private ProtocolType(String name) {
      this.name = name;
   }

   /**
    * @return the subprotocol token, as sent in Sec-WebSocket-Protocol.
    */
   public String getName() {
      return name;
   }

   /**
    * @param name a subprotocol token offered by the client.
    * @return the protocol type with this token, or null if none has it.
    */
   public static ProtocolType getProtocolType(String name) {
      for (ProtocolType type : values()) {
         if (type.name.equals(name)) {
            return type;
         }
      }
      return null;
   }
}
