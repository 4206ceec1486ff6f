/*
 * Copies the line held in the LineContext into the write buffer of the output channel that the
 * IProxyChannelStore supplies at the time of each call.
 */
package com.vmware.consoleproxy.async.impl.transfer.line.handler;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.line.ILineHandler;
import com.vmware.consoleproxy.async.impl.transfer.line.IProxyChannelStore;
import com.vmware.consoleproxy.async.impl.transfer.line.LineContext;

/**
 * Writes the modified line to the output proxy channel.
 * 
 */
public class LineWriteHandler implements ILineHandler {
   private IProxyChannelStore _channelStore;

   public LineWriteHandler(IProxyChannelStore channelStore) {
      _channelStore = channelStore;
   }

   @Override
   public boolean handleRequest(LineContext lineCtx, MatchContext matchCtx, int pos) {
      // The output channel is fetched from the store on every call rather than kept from
      // construction, so the handler writes to whatever channel the store returns now.
      ChannelContext outputChannel = _channelStore.getOutputChannel();
      lineCtx.write(outputChannel.getWriteBuffer());
      // Unlike the Authd line handlers, which all return true, this handler returns false.
      return false;
   }

}
