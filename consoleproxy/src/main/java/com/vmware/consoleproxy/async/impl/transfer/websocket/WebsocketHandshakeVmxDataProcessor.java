package com.vmware.consoleproxy.async.impl.transfer.websocket;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.nio.charset.StandardCharsets;

/**
 * Takes the browser's answer to "connect info vmx": the vmx configuration of the virtual machine,
 * ended by a line feed. The payload arrives unmasked but still encoded in the protocol of the
 * connection; it is decoded, cut at the first line feed, trimmed and stored in the
 * {@link WebsocketContext}, from where the CONNECT_ARGV line to the host takes it.
 */
public class WebsocketHandshakeVmxDataProcessor implements WebsocketHandshakeDataProcessor {

   private static final Logger log = LoggerHelper.getLogger(WebsocketHandshakeVmxDataProcessor.class.getName());

   private static final char LINE_END = '\n';

   private final WebsocketContext websocketContext;

   public WebsocketHandshakeVmxDataProcessor(WebsocketContext websocketContext) {
      this.websocketContext = websocketContext;
   }

   @Override
   public void processData(byte[] data) {
      String vmxConfig = new String(decode(data), StandardCharsets.UTF_8);
      int lineEnd = vmxConfig.indexOf(LINE_END);
      if (lineEnd >= 0) {
         vmxConfig = vmxConfig.substring(0, lineEnd);
      }
      vmxConfig = vmxConfig.trim();
      log.trace("Vmx config received: {0}", vmxConfig);
      websocketContext.setVmxConfig(vmxConfig);
   }

   /**
    * Undoes the encoding of the connection's protocol; binary data is taken as it is.
    */
   private byte[] decode(byte[] data) {
      switch (websocketContext.getProtocolType()) {
         case BASE64:
            return new WebsocketBase64DataProcessor().unencodeData(data);
         case UTF8:
            return new WebsocketUtf8DataProcessor().unencodeData(data);
         default:
            return data;
      }
   }
}
