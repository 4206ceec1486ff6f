/*
 * Drains any pending output on a channel before it closes: each transfer refreshes event
 * registrations and reports whether unwritten bytes remain, and closing only prepares the context
 * for closing.
 */
package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;

public class CompleteWriteTransfer implements IDataTransfer {
   final static Logger log = LoggerHelper.getLogger(CompleteWriteTransfer.class.getName());
   private ChannelContext _channelContext;

   public CompleteWriteTransfer(ChannelContext channelContext) {
      _channelContext = channelContext;
   }

   @Override
   public void performClose(ChannelContext channelContext) throws IOException {
      // Acts on the context passed in, which is not necessarily the one stored in this transfer.
      channelContext.prepareForClosing();
   }

   @Override
   public boolean performTransfer() throws IOException {
      log.trace("ENTERING {0} {1}", "InitialClientTransfer", "performTransfer");
      // A write buffer position above zero means bytes have been put but not yet flushed; for
      // example, position 12 returns true and position 0 returns false.
      boolean hasWrite = _channelContext.getWriteBuffer().position() > 0;
      _channelContext.updateChannelEventRegistrations();
      return hasWrite;
   }
}
