package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One-shot transfer that queues a fixed piece of data (e.g. the authd banner or the initial USER
 * line) in the write buffer of a target channel. Whatever the read operation it runs under has read
 * stays in that channel's read buffer for the transfer that follows.
 */
public class InitialRequestTransfer implements IDataTransfer {
   private static final Logger log = LoggerHelper.getLogger(InitialRequestTransfer.class.getName());

   private final ChannelContext _target;
   private final byte[] _data;

   public InitialRequestTransfer(ChannelContext target, byte[] data) {
      _target = target;
      _data = data;
   }

   /**
    * Puts the data into the target's write buffer (growing it if needed), updates the target's
    * registrations so the data gets written, and returns false: the next operation runs.
    */
   @Override
   public boolean performTransfer() throws IOException {
      log.trace("ENTERING {0} {1}", getClass().getName(), "performTransfer");
      _target.getWriteBuffer().put(ByteBuffer.wrap(_data));
      _target.updateChannelEventRegistrations();
      return false;
   }

   @Override
   public void performClose(ChannelContext channelContext) throws IOException {
      channelContext.close();
   }
}
