/*
 * Moves bytes for one side of a proxied pair on each selector callback: readable data goes from
 * this context's channel into its own read buffer, and write readiness is used to send the peer
 * context's read buffer, so two instances linked as peers relay in both directions. Both buffers
 * stay in fill mode, with position counting pending bytes, and each positive transfer raises a
 * READ or WRITE event. The operation returns true so it stays current in a serial chain unless the
 * key is invalid.
 */
package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventNotifier;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;

/**
 * Operation handling the read/write of data and moving it to the peer.
 */
public class BlindReadWriteTransferOperation implements ISelectionOperation {

	private static final Logger log = LoggerHelper.getLogger(BlindReadWriteTransferOperation.class.getName());

	private final ChannelContext _channelContext;

	/**
	 * Constructs a new instance of this class
	 * 
	 * @param channelContext
	 *          Context of the channel it handles
	 */
	public BlindReadWriteTransferOperation(
			final ChannelContext channelContext) {
		_channelContext = channelContext;
	}

	@Override
	public boolean performSelectionOperation(
			final SelectorContext selCtx, final SelectionKey key)
	throws IOException {
		
		log.trace("ENTERING BlindReadWriteTransfer.performSelectionOperation. channelContext = {0}", _channelContext);

		// An invalid key returns false, letting an enclosing serial chain move on without touching
		// the channel.
		if (!key.isValid()) {
			return false;
		}
		
		EventNotifier eventNotifier = selCtx.getEventNotifier();
		
		if ((key.readyOps() & SelectionKey.OP_READ) != 0) {
			final ByteBuffer readBuffer = _channelContext.getReadBuffer().getBuf();
			int read = performRead(key, readBuffer);
			if (read > 0) {
				eventNotifier.notifyEvent(selCtx, EventType.READ, key.channel(), read);
			}
		}
		if ((key.readyOps() & SelectionKey.OP_WRITE) != 0) {
			final ByteBuffer writeBuffer = getPeerBuffer();
			if (writeBuffer != null) {
				int written = performWrite(key, writeBuffer);
				if (written > 0) {
					eventNotifier.notifyEvent(selCtx, EventType.WRITE, key.channel(), written);
				}
			}
		}
		
		_channelContext.updatePeerTransferRegistrations();

	    if (_channelContext.isClosing()) {
	    	// Make sure the read buffer is empty before closing the transfer
			final ByteBuffer writeBuffer = getPeerBuffer();
			// A missing peer or position 0 means nothing is left to send; with bytes still
			// pending, the close waits for later callbacks to drain them.
			if (writeBuffer == null || 
				writeBuffer.position() == 0) {
				_channelContext.close();
			}
		}
		return true;
	}

	private ByteBuffer getPeerBuffer() {
		
		final ChannelContext peerContext = _channelContext.getPeer();
		if (peerContext == null) {
			return null;
		}
		return peerContext.getReadBuffer().getBuf();
	}

	private int performRead(final SelectionKey key, final ByteBuffer readBuffer) {
		int read = 0;
		final ByteChannel byteChannel = _channelContext.getByteChannel();
		try {		
			// read returns -1 at end of stream and 0 when nothing is available; only a positive
			// count is reported to the caller.
			final int len = byteChannel.read(readBuffer);
			if (len > 0) {
				read = len;
			}
			log.trace("### Read {0} bytes into {1} {2} from {3}. Ready: {4}", len,
					_channelContext, readBuffer, byteChannel, key.readyOps());
			// End of stream closes this context, while read stays 0 so no READ event is raised.
			if (len < 0) {
				_channelContext.close();
			}
		} catch (final IOException e) {
			log.debug("IOException while reading data: {0}", e);
			log.trace(e, "IOException while reading data");
			log.trace("Closing transfer");
			// Errors from closing are logged and swallowed so the callback still returns normally.
			try {
				_channelContext.close();
			} catch (final Exception ex) {
				log.trace(ex, "Exception while closing the channels");
			}
		}
		return read;
	}

	private int performWrite(final SelectionKey key,
			final ByteBuffer writeBuffer) {
		int written = 0;
		final ByteChannel byteChannel = _channelContext.getByteChannel();
		// Position counts pending bytes because the buffer is in fill mode; at 0 there is nothing
		// to write.
		if (writeBuffer.position() > 0) {
			log.trace("### Writing {0} bytes from {1} {2} to {3}. Ready: {4}",
					writeBuffer.position(), _channelContext, writeBuffer, byteChannel,
					key.readyOps());
			try {
				// Example: position 100 flips to limit 100, position 0; if write sends 60, compact
				// moves the other 40 to the front and leaves position 40, ready for the peer to
				// append more.
				writeBuffer.flip();
				written = byteChannel.write(writeBuffer);
				writeBuffer.compact();
				log.trace("Write buffer after writing and compacting: {0}",
						writeBuffer);
			} catch (final IOException e) {
				log.debug(e, "IOException while writing data");
				log.trace("Closing transfer");
				try {
					_channelContext.close();
				} catch (final Exception ex) {
					log.trace(ex, "Exception while closing the channels");
				}
			}
		}
		return written;
	}
}
