package com.vmware.consoleproxy.async.impl.transfer.websocket;

import com.vmware.consoleproxy.async.ISocketChannelFactory;
import com.vmware.consoleproxy.ticket.TicketDesc;

import java.util.Map;
import java.util.TreeMap;

/**
 * State of one websocket console connection: the upgrade request headers, the selected
 * subprotocol, the destination port, the parsed ticket and the vmx configuration the browser
 * asks for.
 */
public class WebsocketContext {

   /**
    * Request headers; names compare case-insensitively, as HTTP header names do.
    */
   private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
   private ProtocolType protocolType;
   private int port;
   private TicketDesc ticketDesc;
   private ISocketChannelFactory socketChannelFactory;
   private String vmxConfig;

   public WebsocketContext() {
   }

   /**
    * Replaces the headers with the given ones.
    */
   public void setHeaders(Map<String, String> headers) {
      this.headers.clear();
      this.headers.putAll(headers);
   }

   /**
    * @return the value of the header of this name in any case, or null if absent.
    */
   public String getHeader(String name) {
      return headers.get(name);
   }

   public ProtocolType getProtocolType() {
      return protocolType;
   }

   public void setProtocolType(ProtocolType protocolType) {
      this.protocolType = protocolType;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public TicketDesc getTicketDesc() {
      return ticketDesc;
   }

   public void setTicketDesc(TicketDesc ticketDesc) {
      this.ticketDesc = ticketDesc;
   }

   public ISocketChannelFactory getSocketChannelFactory() {
      return socketChannelFactory;
   }

   public void setSocketChannelFactory(ISocketChannelFactory socketChannelFactory) {
      this.socketChannelFactory = socketChannelFactory;
   }

   public String getVmxConfig() {
      return vmxConfig;
   }

   public void setVmxConfig(String vmxConfig) {
      this.vmxConfig = vmxConfig;
   }

   /**
    * The ticket is left out, so the text may be logged.
    */
   @Override
   public String toString() {
      return "WebsocketContext [headers=" + headers + ", protocolType=" + protocolType + ", port=" + port
              + ", vmxConfig=" + vmxConfig + "]";
   }
}
