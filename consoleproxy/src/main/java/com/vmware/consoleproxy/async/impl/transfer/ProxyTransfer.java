package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;

/**
 * Performs generalized piping transfer between the source and destination
 * channels of a proxy context.
 */
public class ProxyTransfer implements IDataTransfer {

   static final Logger log = LoggerHelper.getLogger(ProxyTransfer.class.getName());

   private ProxyContext _proxyContext;

   private DataTransferer _transferer;

   public ProxyTransfer() {
   }

   public ProxyTransfer(ProxyContext proxyCtx) {
      init(proxyCtx);
   }

   /**
    * Also registers this transfer on the proxy context. With the no-argument constructor, init
    * must run before performTransfer.
    */
   public void init(ProxyContext proxyCtx) {
      _proxyContext = proxyCtx;
      _transferer = new DataTransferer();
      proxyCtx.setProxyTransfer(this);
   }

   /**
    * Transfers the accumulated data between the end points
    *
    * @return true if there are more data transfer operations to be performed
    * @throws IOException
    */
   @Override
   public boolean performTransfer() throws IOException {
      ChannelContext sourceContext = _proxyContext.getSourceChannelContext();
      ChannelContext destinationContext = _proxyContext.getDestinationChannelContext();
      BufferContext sourceReadBuffer = sourceContext.getReadBuffer();
      BufferContext sourceWriteBuffer = sourceContext.getWriteBuffer();
      BufferContext destinationReadBuffer = destinationContext.getReadBuffer();
      BufferContext destinationWriteBuffer = destinationContext.getWriteBuffer();

      DataTransferer transferer = getTransferer();
      // transfer all the data from the destination to the source
      transferer.transferData(destinationReadBuffer, sourceWriteBuffer);
      // transfer all the data from the source to the destination
      transferer.transferData(sourceReadBuffer, destinationWriteBuffer);

      // Registrations for both channels are updated after the buffers change, so the new buffer
      // state is reflected.
      updateEventRegistrations();
      // Always returns true; errors surface only as IOException.
      return true;
   }

   public void updateEventRegistrations() {
      // now lets update the event registrations
      ChannelContext sourceContext = _proxyContext.getSourceChannelContext();
      sourceContext.updateChannelEventRegistrations();
      ChannelContext destinationContext = _proxyContext.getDestinationChannelContext();
      destinationContext.updateChannelEventRegistrations();
   }

   /**
    * Performs closing of the connections
    *
    * @throws IOException
    */
   @Override
   public void performClose(ChannelContext chCtx) throws IOException {
      // Both ends are closed whatever channel is passed in; chCtx is not used.
      ChannelContext sourceContext = _proxyContext.getSourceChannelContext();
      // close the two end point connections
      performChannelClose(sourceContext);
      ChannelContext destinationContext = _proxyContext.getDestinationChannelContext();
      performChannelClose(destinationContext);
   }

   /**
    * IOException from prepareForClosing is swallowed, so a failure on the source still lets the
    * destination be closed.
    */
   private void performChannelClose(ChannelContext chCtx) throws IOException {
      try {
         chCtx.prepareForClosing();
      } catch (IOException e) {
         // be silent if there was any problem
      }
   }

   public ProxyContext getProxyContext() {
      return _proxyContext;
   }

   protected DataTransferer getTransferer() {
      return _transferer;
   }

}
