package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Performs the trivial data transfer operation: copies the content of a read buffer into a write
 * buffer when it fits.
 */
public class DataTransferer {

	final static Logger log = LoggerHelper.getLogger(DataTransferer.class.getName());

	/**
	 * Copies all or nothing. With 100 bytes free and 120 buffered, nothing moves and the read
	 * buffer keeps its data for a later call.
	 */
	public void transferData(BufferContext readBuffer, BufferContext writeBuffer) {
		if (writeBuffer.remaining() >= readBuffer.position()) {
			log.trace("Transfer {0} bytes dest->src from {1} to {2}", readBuffer.position(), readBuffer, writeBuffer);
			readBuffer.flip();
			writeBuffer.put(readBuffer);
			readBuffer.clear();
		}
	}
}
