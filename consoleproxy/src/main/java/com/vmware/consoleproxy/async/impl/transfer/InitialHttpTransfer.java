package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpTransfer;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Sends the request that opened a destination connection (the replayed login, or the client's own
 * request) through the source-to-destination {@link HttpTransfer}, so it is checked and rewritten
 * like every relayed request. The first call passes the request, later calls report the transfer
 * done. The source read buffer is left alone: what the client sent meanwhile belongs to the relay
 * that follows.
 */
public class InitialHttpTransfer implements IDataTransfer {

   private static final Logger log = LoggerHelper.getLogger(InitialHttpTransfer.class.getName());

   private final HttpTransfer _sourceDestTransfer;
   private byte[] _request;

   public InitialHttpTransfer(HttpTransfer sourceDestTransfer, byte[] request) {
      _sourceDestTransfer = sourceDestTransfer;
      _request = request;
   }

   @Override
   public boolean performTransfer() throws IOException {
      if (_request == null) {
         return false;
      }
      log.trace("Passing the initial request of {0} bytes", _request.length);
      BufferContext requestBuf = new BufferContext(ByteBuffer.wrap(_request));
      requestBuf.position(_request.length);
      _request = null;
      _sourceDestTransfer.processData(requestBuf);
      return true;
   }

   @Override
   public void performClose(ChannelContext channelContext) throws IOException {
      channelContext.close();
   }
}
