package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ssl.SSLByteChannel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;

/**
 * Drops the protocol layer (TLS) of a channel and goes on with the raw socket, without sending a
 * close message. Output still pending in the current layer (the write buffer and encrypted bytes
 * not yet sent) is written first: while some is left the operation waits for OP_WRITE only and
 * returns true, reading nothing. Then the channel context switches to the raw socket, INIT is raised
 * for it (the connection counts as initialized for the ConnectionTracker), the key is opened to all
 * valid operations and false is returned, so a serial composite moves on in the same call.
 */
public class EstablishRawConnectionOperation implements ISelectionOperation {

	private static final Logger log = LoggerHelper.getLogger(EstablishRawConnectionOperation.class.getName());

	private final ChannelContext _channelContext;

	public EstablishRawConnectionOperation(final ChannelContext channelContext) {
		_channelContext = channelContext;
	}

	@Override
	public boolean performSelectionOperation(final SelectorContext selCtx, final SelectionKey key)
	throws IOException {

		log.trace("ENTERING {0} {1} {2}", "EstablishRawConnectionOperation", "performSelectionOperation", _channelContext);
		if (hasPendingOutput()) {
			ByteBuffer writeBuffer = _channelContext.getWriteBuffer().getBuf();
			writeBuffer.flip();
			int written = _channelContext.getByteChannel().write(writeBuffer);
			writeBuffer.compact();
			if (written > 0) {
				selCtx.getEventNotifier().notifyEvent(selCtx, EventType.WRITE, key.channel(), written);
			}
			if (hasPendingOutput()) {
				log.trace("Output pending before dropping the protocol layer of {0}", _channelContext);
				key.interestOps(SelectionKey.OP_WRITE);
				return true;
			}
		}

		_channelContext.updateChannelRaw();
		log.trace("Raw connection established for {0}", _channelContext);
		selCtx.getEventNotifier().notifyEvent(null, EventType.INIT, _channelContext);
		if (key.isValid()) {
			key.interestOps(key.channel().validOps());
		}
		return false;
	}

	/**
	 * Own output only (not the peer's): bytes in the write buffer, or encrypted bytes the TLS layer
	 * has not sent yet.
	 */
	private boolean hasPendingOutput() {
		if (_channelContext.getWriteBuffer().getBuf().position() > 0) {
			return true;
		}
		ByteChannel byteChannel = _channelContext.getByteChannel();
		return (byteChannel instanceof SSLByteChannel) && ((SSLByteChannel) byteChannel).hasOutData();
	}
}
