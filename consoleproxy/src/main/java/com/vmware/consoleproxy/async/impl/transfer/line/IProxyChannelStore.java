package com.vmware.consoleproxy.async.impl.transfer.line;

import com.vmware.consoleproxy.async.ChannelContext;

/**
 * Knows the channel that relayed lines are written to.
 */
public interface IProxyChannelStore {
   ChannelContext getOutputChannel();
}
