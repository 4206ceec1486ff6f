/*
 * Serves the browser side of a websocket proxy on each selection. Readable bytes go into this
 * channel's read buffer. When the key is writable, bytes waiting in the peer's read buffer are
 * wrapped into a websocket frame in the secure channel's write buffer and written out. A frame
 * that is only partly written stays in that write buffer and keeps write interest set, so the next
 * selection finishes it before a new frame is built. A closing context is shut only after the
 * peer's buffer has drained.
 */
package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.EventNotifier;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketContext;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketUtils;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;

public class WebsocketBrowserTransferOperation implements ISelectionOperation {

  private final ChannelContext _channelContext;
  private final WebsocketUtils _websocketUtils;
  private final WebsocketContext _websocketContext;

  /**
   * Guards the one-time INIT event; it is set on the first call even if the key is already
   * invalid.
   */
  private boolean _initialized = false;  
  private static final Logger log = LoggerHelper.getLogger(WebsocketBrowserTransferOperation.class.getName());
  private static final int FRAME_HEADER_MAX_SIZE = 4;

  public WebsocketBrowserTransferOperation(SelectorContext selectorContext,
      ChannelContext channelContext, WebsocketUtils websocketUtils, WebsocketContext websocketContext) {
    _channelContext = channelContext;
    _websocketUtils = websocketUtils;
    _websocketContext = websocketContext;
  }

  @Override
  public boolean performSelectionOperation(SelectorContext selCtx, SelectionKey key)
      throws IOException {
    log.trace("ENTERING {0}.performSelectionOperation. channelContext = {1}", getClass()
        .getSimpleName(), _channelContext);
    if (!_initialized) {
      selCtx.getEventNotifier().notifyEvent(null, EventType.INIT, _channelContext);
      _initialized = true;
    }
    
    if (!key.isValid()) {
      return false;
    }
    
    EventNotifier eventNotifier = selCtx.getEventNotifier();
    // Read and write are tested separately, so a key ready for both reads first and then writes in
    // the same pass.
    if ((key.readyOps() & SelectionKey.OP_READ) != 0) {
      ByteBuffer readBuffer = _channelContext.getReadBuffer().getBuf();
      int read = performRead(key, readBuffer);
      if (read > 0) {
        eventNotifier.notifyEvent(selCtx, EventType.READ, key.channel(), read);
      }
    }
    if ((key.readyOps() & SelectionKey.OP_WRITE) != 0) {
      ByteBuffer writeBuffer = getPeerBuffer();
      if (writeBuffer != null) {
        int written = performWrite(key, writeBuffer);
        if (written > 0) {
          eventNotifier.notifyEvent(selCtx, EventType.WRITE, key.channel(), written);
        }
      }
    }
    // The peer's registrations are refreshed on every valid pass, after both the read and the
    // write.
    _channelContext.updatePeerTransferRegistrations();
    // If we didn't manage to write a whole frame we need to update this channel's selection
    // key so that when it is triggered we would finish writing the last frame
    if (_channelContext.getSecureChannel().getBufHandler().getWriteBuffer().getBuf().position() > 0) {
      key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
    }
    // Closing waits while the peer's buffer still holds bytes, so data already received is written
    // before the close; with no peer there is nothing to wait for.
    if (_channelContext.isClosing()) {
      ByteBuffer writeBuffer = getPeerBuffer();
      if (writeBuffer == null || (writeBuffer.position() == 0)) {
        _channelContext.close();
      }
    }
    return true;
  }

  /**
   * The peer's read buffer is this side's write source; this returns null when no peer is
   * attached, and then nothing is written.
   */
  private ByteBuffer getPeerBuffer() {
    ChannelContext peerContext = _channelContext.getPeer();
    if (peerContext == null) {
      return null;
    }
    return peerContext.getReadBuffer().getBuf();
  }

  /**
   * Returns only a positive byte count; zero, end of stream and errors all return 0, and the last
   * two close the channel context first.
   */
  private int performRead(SelectionKey key, ByteBuffer readBuffer) {
    int read = 0;
    ByteChannel byteChannel = _channelContext.getByteChannel();
    try {
      int len = byteChannel.read(readBuffer);
      if (len > 0) {
        read = len;
      }
      log.trace("### Read {0} bytes into {1} {2} from {3}. Ready: {4}", len, _channelContext,
          readBuffer, byteChannel, key.readyOps());
      if( len < 0) {
        //Browser EOF
         _channelContext.close();
      } 
    } catch (IOException e) {
      log.debug("IOException while reading data: {0}", e);
      log.trace(e, "IOException while reading data");
      log.trace("Closing transfer");
      try {
        _channelContext.close();
      } catch (Exception ex) {
        log.trace(ex, "Exception while closing the channels");
      }
    }
    return read;
  }

  @SuppressWarnings("resource")
  private int  performWrite(SelectionKey key, ByteBuffer writeBuffer) {
    int written = 0;
    ByteChannel byteChannel = _channelContext.getByteChannel();
    // A write happens when the peer has new input or a frame is left over from an earlier partial
    // write; with neither, this returns 0 without touching the channel.
    if (writeBuffer.position() > 0 || _channelContext.getSecureChannel().getBufHandler().getWriteBuffer().position() > 0) {
      if (log.isTraceEnabled()) {
        if (writeBuffer.position() > 0) {
          log.trace("### Writing {0} bytes from {1} {2} to {3}. Ready: {4}", writeBuffer.position(),_channelContext, writeBuffer,
              byteChannel, key.readyOps());
        } else {
          log.trace("### Writing {0} bytes from {1} {2} to {3}. Ready: {4} [data from ealier overflow]", 
              _channelContext.getSecureChannel().getBufHandler().getWriteBuffer().position(),
              _channelContext, _channelContext.getSecureChannel().getBufHandler().getWriteBuffer(),byteChannel,
              key.readyOps());
        }
      }
      try {
        
        // The buffer written is the framed output, not the peer buffer; compacting it afterwards
        // keeps any unwritten frame bytes at the front, which makes isClear false on the next
        // pass.
        ByteBuffer outputBuffer = loadBuffer(writeBuffer);
        if (log.isTraceEnabled()) {
          logOutput(outputBuffer);
        }
        
        written = byteChannel.write(outputBuffer);
        outputBuffer.compact();
        log.trace("### Write buffer after writing and compacting: {0}", outputBuffer);
      } catch (IOException e) {
        log.debug(e, "IOException while writing data");
        log.trace("Closing transfer");
        try {
          _channelContext.close();
        } catch (Exception ex) {
          log.trace(ex, "Exception while closing the channels");
        }
      }
    } 
    return written;
  }

  /**
   * Starts a new frame only when the output is clear, else keeps the leftover frame; either way the
   * output is flipped for writing, and the flip/compact pair leaves input unchanged. Example: 100 input bytes need 4 +
   * 200 = 204 bytes of output.
   */
  private ByteBuffer loadBuffer(ByteBuffer input) {
    input.flip();
    BufferContext dst = _channelContext.getSecureChannel().getBufHandler().getWriteBuffer();
    ByteBuffer output = dst.getBuf();
    
    if (isClear(output)) {
      //if we need to, enlarge outout buffer, proportionaly to input but such that we have space for at least one frame
      int bufferNeeded = FRAME_HEADER_MAX_SIZE + (input.remaining()*2);
      // Enlarging repeats until the capacity reaches the need; e.g. 1000 input bytes need 4 + 2000
      // = 2004 bytes.
      while(dst.getBuf().capacity() < bufferNeeded) {
        dst.enlargeBuffer(bufferNeeded);
        assert bufferNeeded <= dst.capacity();
      }
      output = dst.getBuf();
      // The frame is built from the flipped input, and whatever createNextFrame leaves unread is
      // kept by the compact below for the next frame.
      _websocketUtils.createNextFrame(input, output, _websocketContext);
      output.flip(); //get the new frame ready for writing
    } else {
      // A pending partial frame is written first; new input stays in the peer buffer until the
      // output clears.
      output.flip(); //get it ready for writing
    }
    
    input.compact();
    return output;
  }
  
  /**
   * Clear means empty in fill mode, with nothing left from a previous frame and the whole capacity
   * open, which is the state compact leaves after a full write.
   */
  private boolean isClear(ByteBuffer buffer) {
    return buffer.position() == 0 && buffer.limit() == buffer.capacity();
  }
  
  private void logOutput(ByteBuffer writeBuffer) {
    StringBuilder builder = new StringBuilder();
    byte[] arr = writeBuffer.array();
    //get dump data only for 100 bytes or less. otherwise the logs will explode with huge frames.
    //if the data is cut, add a "..." to the end.
    int limit = (writeBuffer.limit() > 100) ? 97 : writeBuffer.limit(); 
    for(int i = 0; i < limit ;i++) {
      if(builder.length() > 0){
        builder.append(",");
      }
      builder.append(arr[i]&0xFF);
    }
    if (writeBuffer.limit() > 100) {
      builder.append("...");
    }
    log.trace("Sending to Browser: {0}", builder);
  }
}
