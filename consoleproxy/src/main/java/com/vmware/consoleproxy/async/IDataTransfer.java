package com.vmware.consoleproxy.async;

import java.io.IOException;

/**
 * Implemented by components that move data between related channel contexts and decide when those
 * contexts can be closed.
 */
public interface IDataTransfer {
	/**
	 * Method used to send or receive data over a set of related channel contexts (that can be communicating with each other)
	 * @return true if more data can be transferred
	 * @throws IOException
	 */
	public boolean performTransfer() throws IOException;
	
	/**
	 * Method used to close contexts after all parties of the communication have nothing more to 
	 * communicate
	 * @param channelCtx the ChannelContext instance to be closed
	 * @throws IOException 
	 */
	public void performClose(ChannelContext channelCtx) throws IOException;
}
