/*
 * Holds the state of one proxied console session. This covers the selector the session runs on,
 * the client-side source channel, and, once known, the destination channel, host, port and
 * certificate thumbprint. It also keeps the ticket payload, version information, and the transfer
 * and websocket objects for the session. Apart from close and the single-assignment check on the
 * destination channel, it applies no rules of its own.
 */
package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.INotificationTarget;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.transfer.ProxyTransfer;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketContext;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;

public class ProxyContext {
   private static final Logger log = LoggerHelper.getLogger(ProxyContext.class.getName());

   private final SelectorContext _selectorContext;
   private final ChannelContext _sourceChannelContext;
   /**
    * Null until the destination connection is set; the setter asserts that it is assigned only
    * once.
    */
   private ChannelContext _destinationChannelContext;
   private String _destinationHostName;
   /**
    * Zero until setDestinationPort is called.
    */
   private int _destinationPort;
   private TicketPayload _ticketPayload;
   private String _vimVersion;
   /**
    * A Boolean wrapper, so it can be null as well as true or false; callers that unbox it must
    * handle null.
    */
   private Boolean _vimKLNextVersion;
   /**
    * Set while a translated AcquireTicket request (old server) waits for its answer.
    */
   private boolean _ticketTranslationPending;
   private INotificationTarget _notificationTarget;
   private ProxyTransfer _proxyTransfer;
   private WebsocketContext _websocketContext;
   private CertificateThumbprint _destinationThumbprint;
   
   public ProxyContext(SelectorContext selectorContext, ChannelContext sourceChannelContext){
      _destinationPort = 0;
      _selectorContext = selectorContext;
      _sourceChannelContext = sourceChannelContext;
      _destinationChannelContext = null;
   }
   
   public ChannelContext getSourceChannelContext(){
      return _sourceChannelContext;
   }

   public ChannelContext getDestinationChannelContext(){
      return _destinationChannelContext;
   }

   public void setDestinationChannelContext(ChannelContext destinationChannelContext){
      // This is enforced only when assertions are enabled; otherwise a second call replaces the
      // first channel.
      assert _destinationChannelContext == null;
      _destinationChannelContext = destinationChannelContext;
   }
   
   public INotificationTarget getNotificationTarget(){
      return _notificationTarget;
   }
   
   public void setNotificationTarget(INotificationTarget notificationTarget){
      _notificationTarget = notificationTarget;
   }
   
   public ProxyTransfer getProxyTransfer(){
      return _proxyTransfer;
   }
   
   public void setProxyTransfer(ProxyTransfer dataTransfer){
      _proxyTransfer = dataTransfer;
   }

   public SelectorContext getSelectorContext() {
      return _selectorContext;
   }

   public String getDestinationHostName() {
      return _destinationHostName;
   }

   public void setDestinationHostName(String destinationHostName) {
      _destinationHostName = destinationHostName;
   }

   public int getDestinationPort() {
      return _destinationPort;
   }

   public void setDestinationPort(int destinationPort) {
      _destinationPort = destinationPort;
   }

   public void setVimVersion(String vimVersion) {
      _vimVersion = vimVersion;
   }

   public String getVimVersion() {
      return _vimVersion;
   }

   public void setVimKLNextVersion(Boolean vimKLNextVersion) {
      _vimKLNextVersion = vimKLNextVersion;
   }

   public Boolean getVimKLNextVersion() {
      return _vimKLNextVersion;
   }

   public boolean isTicketTranslationPending() {
      return _ticketTranslationPending;
   }

   public void setTicketTranslationPending(boolean ticketTranslationPending) {
      _ticketTranslationPending = ticketTranslationPending;
   }
    
   public TicketPayload getTicketPayload(){
      return _ticketPayload;
   }

   public void setTicketPayload(TicketPayload ticketPayload){
      _ticketPayload = ticketPayload;
   }

   public CertificateThumbprint getDestinationThumbprint() {
      return _destinationThumbprint;
   }

   public void setDestinationThumbprint(CertificateThumbprint thumbprint) {
      _destinationThumbprint = thumbprint;
   }

   public WebsocketContext getWebsocketContext() {
      return _websocketContext;
   }

   public void setWebsocketContext(WebsocketContext websocketContext) {
      _websocketContext = websocketContext;
   }

   /**
    * Closes the source side first, then the destination, each in its own try, so an IOException on
    * one is dropped and does not stop the other from closing. Either side may be null and is then
    * skipped.
    */
   public void close(){
      if (_sourceChannelContext != null){
         try{
            _sourceChannelContext.close();
         } catch (IOException e) {
         }
      }

      if (_destinationChannelContext != null){
         try{
            _destinationChannelContext.close();
         } catch (IOException e) {
         }
      }
   }

   @Override
   public String toString(){
      // Argument indexes 1 and 2 select the source and the destination; a side that is null prints
      // as null.
      return String.format("ProxyContext[src=%1$s dest=%2$s]", _sourceChannelContext, _destinationChannelContext);
   }
}
