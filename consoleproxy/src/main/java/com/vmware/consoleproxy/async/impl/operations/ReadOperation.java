/*
 * Handles one read-ready selection for a channel. It reads into the channel context's read buffer
 * and reports READ events, plus SSL_READ for TLS channels, with the byte count. It then hands off
 * to the shared IDataTransfer to move the data on. End of stream or an I/O error makes the
 * transfer close the channel context, and the operation reports false in both cases.
 */
package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ssl.ISecureNioChannel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;

public class ReadOperation implements ISelectionOperation {
  private final ChannelContext         _channelContext;
  private final IDataTransfer          _transfer;
  private final DataAnnotationService _dataAnnotationService = new DataAnnotationService();
  private static final Logger log = LoggerHelper.getLogger(ReadOperation.class.getName());

  public ReadOperation(ChannelContext channelContext, IDataTransfer transfer) {
    _channelContext = channelContext;
    _transfer = transfer;
  }

  @Override
  public boolean performSelectionOperation(SelectorContext selCtx, SelectionKey key)
      throws IOException {
    log.trace("ENTERING {0} {1}", "ReadOperation", "performSelectionOperation {0}",
        _channelContext);

    // A cancelled or closed key is skipped and reported as not handled, before any buffer is
    // touched.
    if (!key.isValid()) {
      return false;
    }

    boolean handled = true;

    BufferContext readBuffer = _channelContext.getReadBuffer();

    ByteChannel byteChannel = _channelContext.getByteChannel();

    try {
      int len;
      // TLS channels are given the whole BufferContext to read into; plain channels only get its
      // underlying ByteBuffer.
      if (byteChannel instanceof ISecureNioChannel) {
        ISecureNioChannel sslChannel = (ISecureNioChannel) byteChannel;

        len = sslChannel.read(readBuffer);
      } else {
        len = byteChannel.read(readBuffer.getBuf());
      }

      log.trace("### Read {0} bytes into {1} {2} from {3}. Ready: {4}", len, _channelContext,
          readBuffer, byteChannel, key.readyOps());
      //avoid annotating buffer if no trace is enabled
      if (len > 0 && log.isTraceEnabled()) {
        log.trace("{0}", _dataAnnotationService.annotateBuffer(readBuffer.getBuf()));
      }
      
      // Events fire only for bytes actually read; a zero-byte read reports nothing but still runs
      // the transfer below.
      if (len > 0) {
        selCtx.getEventNotifier().notifyEvent(selCtx, EventType.READ, key.channel(),
            len);
        if (byteChannel instanceof ISecureNioChannel) {
          selCtx.getEventNotifier().notifyEvent(selCtx,
              EventType.SSL_READ, key.channel(), len);
        }
      }
      // Zero counts as success, so the transfer still runs and data already buffered can move on;
      // only a negative count (end of stream) closes.
      if (len >= 0) {
        handled = _transfer.performTransfer();
      } else {// eof
        _transfer.performClose(_channelContext);
        handled = false;
      }
    } catch (IOException e) {
      log.debug("IOException while reading data: {0}", e);
      log.trace(e, "IOException while reading data");
      // error with wire, close channels and source
      log.trace("Closing transfer");
      // A failure while closing is only traced, so the read failure still yields false instead of
      // escaping.
      try {
        _transfer.performClose(_channelContext);
      } catch (Exception ex) {
        log.trace(ex, "Exception while closing the channels");
      }
      handled = false;
    }
    return handled;
  }
}
