/*
 * Handles a write-ready selection event for one channel. It drains the bytes pending in the
 * channel context's write buffer into its byte channel, reports the write to the event notifier,
 * then asks the transfer to go on. An I/O failure passes the context to the transfer's close. A
 * context marked closing is closed once nothing is left to send, and the boolean result tells the
 * selector whether to keep processing.
 */
package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ssl.ISecureNioChannel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;

public class WriteOperation implements ISelectionOperation {

    private static final Logger log = LoggerHelper.getLogger(WriteOperation.class.getName());
    private final DataAnnotationService _dataAnnotationService = new DataAnnotationService();

    private final ChannelContext _channelContext;
    private final IDataTransfer _transfer;

    public WriteOperation(ChannelContext channelContext, IDataTransfer transfer) {
        _channelContext = channelContext;
        _transfer = transfer;
    }

    @Override
    public boolean performSelectionOperation(SelectorContext selCtx, SelectionKey key)
            throws IOException {
        log.trace("ENTERING {0} {1} {2}", WriteOperation.class.getSimpleName(), "performSelectionOperation", _channelContext);
        boolean continueProcessing = true;
        // A cancelled or closed key ends processing with false, unlike the other early exits,
        // which return true.
        if (!key.isValid())
            return false;
        // Handle writes
        if ((key.readyOps() & SelectionKey.OP_WRITE) == 0)
            return continueProcessing;
        ByteBuffer writeBuffer = _channelContext.getWriteBuffer().getBuf();
        ByteChannel byteChannel = _channelContext.getByteChannel();
        if (!_channelContext.hasOutData())
            return continueProcessing;
        // The buffer stays in fill mode between calls, so its position is the count of bytes
        // waiting to be sent.
        int len = writeBuffer.position();
        log.trace("### Writing {0}", len + " bytes from " + _channelContext + " " + writeBuffer + " to " + byteChannel + ". Ready: "+key.readyOps());
        if (len > 0 && log.isTraceEnabled()) {
           log.trace("{0}", _dataAnnotationService.annotateBuffer(writeBuffer));
        }
        // Events carry the pending count, not the number of bytes the channel actually accepts,
        // which can be fewer.
        if (len > 0) {
            selCtx.getEventNotifier().notifyEvent(selCtx, EventType.WRITE, key.channel(), len);
            if (byteChannel instanceof ISecureNioChannel) {
               selCtx.getEventNotifier().notifyEvent(selCtx, EventType.SSL_WRITE, key.channel(), len);
            }
        }
        try {
            // Flip for draining, then compact moves the unwritten bytes to the front and returns
            // the buffer to fill mode: with 100 pending and 60 written, 40 bytes sit at index 0
            // and position is 40.
            writeBuffer.flip();
            byteChannel.write(writeBuffer);
            writeBuffer.compact();
            log.trace("Write buffer after writing and compacting: {0}", writeBuffer);
            continueProcessing = _transfer.performTransfer();
        } catch (IOException e) {
            log.debug("IOException while writing data: {0}", e);
            log.trace(e, "IOException while writing data");
            log.trace("Closing transfer");
            // Errors from close are only logged, so the closing check below still runs.
            try {
                _transfer.performClose(_channelContext);
            } catch (Exception ex) {
                log.trace(ex, "Exception while closing the channels");
            }
        }
        // Checked after the write, so a closing context is closed only once its last bytes have
        // gone out.
        if (_channelContext.isClosing() && !_channelContext.hasOutData()) {
            _channelContext.close();
        }
        return continueProcessing;
    }
}
