/*
 * Serves the ESX side of the websocket proxy on each selection. It reads from the TLS channel into
 * its read buffer. When the key is writable, it pulls frame payloads out of the peer's read buffer
 * into its own write buffer and writes them. A payload that does not fit is held in nextFrame
 * across passes, and write interest is dropped while the peer holds only part of a frame. Reading
 * pauses while the read buffer still holds data, and a closing context is shut only once the
 * peer's buffer is empty.
 */
package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.EventNotifier;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ssl.ISecureNioChannel;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketContext;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketUtils;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;

public class WebsocketESXTransferOperation implements ISelectionOperation {

  private final ChannelContext _channelContext;
  private final WebsocketUtils _websocketUtils;
  private final WebsocketContext _websocketContext;

  /**
   * Payload taken from the peer buffer but not yet copied to the write buffer; while it is
   * non-null, it is placed before any new frame is decoded.
   */
  private byte[] nextFrame = null;
  private boolean initialized = false;  
  private static final Logger log = LoggerHelper.getLogger(WebsocketESXTransferOperation.class.getName());

  public WebsocketESXTransferOperation(SelectorContext selectorContext,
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
    if (!initialized) {
      selCtx.getEventNotifier().notifyEvent(null, EventType.INIT, _channelContext);
      initialized = true;
    }
    
    if (!key.isValid()) {
      return false;
    }
    
    EventNotifier eventNotifier = selCtx.getEventNotifier();
    if ((key.readyOps() & SelectionKey.OP_READ) != 0) {
      BufferContext readBufferContext = _channelContext.getReadBuffer();
      int read = performRead(key, readBufferContext);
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
    _channelContext.updatePeerTransferRegistrations();
    // Part of a browser frame waits, without write interest, until the browser side reads the rest.
    ByteBuffer peerBuffer = getPeerBuffer();
    // Write interest is dropped only when nothing is pending: no held payload, an empty write
    // buffer, and a peer buffer without a complete frame; any one of these keeps it set.
    if (key.isValid() && nextFrame == null && peerBuffer != null && _channelContext.getWriteBuffer().getBuf().position() == 0
        && !_websocketUtils.isCompleteFrame(peerBuffer.array(), peerBuffer.position())) {
      key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
    }
    // Closing waits while the peer still has bytes to forward; with no peer it closes at once.
    if (_channelContext.isClosing()) {
      ByteBuffer writeBuffer = getPeerBuffer();
      if (writeBuffer == null || (writeBuffer.position() == 0)) {
        _channelContext.close();
      }
    }
    return true;
  }

  private ByteBuffer getPeerBuffer() {
    ChannelContext peerContext = _channelContext.getPeer();
    if (peerContext == null) {
      return null;
    }
    return peerContext.getReadBuffer().getBuf();
  }

  private int performRead(SelectionKey key, BufferContext readBufferContext) {
    int read = 0;
    ByteChannel byteChannel = _channelContext.getByteChannel();
    ByteBuffer readBuffer = readBufferContext.getBuf();
    // Skipping does not leave the data idle: the peer's key gets write interest so it drains this
    // buffer, and 1 is returned so the caller still reports a READ event.
    if (readBuffer.position() > 0) {
      //if the buffer contains any data, wait until it is completely consumed
      log.trace("skipping read as buffer already contains data [pos={0}, lim={1}, cap={2}]",
          readBuffer.position(), readBuffer.limit(), readBuffer.capacity());
      _channelContext.getPeer().getSelectionKey().interestOps(_channelContext.getPeer().getSelectionKey().interestOps() | SelectionKey.OP_WRITE);  
      return 1;
    }
    try {
      
      // The read takes the BufferContext, so the ESX channel must be a TLS channel; the cast
      // throws ClassCastException otherwise.
      assert byteChannel instanceof ISecureNioChannel;
      ISecureNioChannel sslChannel = (ISecureNioChannel) byteChannel;
      int len = sslChannel.read(readBufferContext);
      if (len > 0) {
        read = len;
        if (log.isTraceEnabled()) {
          logInput(readBuffer);
        }
      }

      log.trace("### Read {0} bytes into {1} {2} from {3}. Ready: {4}", len, _channelContext,
          readBuffer, byteChannel, key.readyOps());
      // End of stream closes the context but returns 0, so no READ event is fired.
      if( len < 0) {
        //ESX EOF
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
    // Returns 0 without touching the channel when the peer buffer is empty.
    if (writeBuffer.position() > 0) {
      try {
        // From here on, writeBuffer is this channel's own write buffer filled by loadBuffer; the
        // peer buffer is only read from.
        writeBuffer = loadBuffer(writeBuffer);
        log.trace("### Writing {0} bytes from {1} {2} to {3}. Ready: {4}", writeBuffer.position(),_channelContext, writeBuffer,
            byteChannel, key.readyOps());
        writeBuffer.flip();
        if (log.isTraceEnabled()) {
          logOutput(writeBuffer);
        }
        
        written = byteChannel.write(writeBuffer);
        // Compact moves any unwritten bytes to the front, so a short write resumes on the next
        // writable pass and keeps the check above from dropping write interest.
        writeBuffer.compact();
        log.trace("Write buffer after writing and compacting: {0}", writeBuffer);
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
    log.trace("Sending to ESX: {0}", builder);
  }

  private void logInput(ByteBuffer readBuffer) {
    StringBuilder builder = new StringBuilder();
    byte[] arr = readBuffer.array();
    //get dump data only for 100 bytes or less. otherwise the logs will explode with huge frames.
    //if the data is cut, add a "..." to the end.
    int position = (readBuffer.position() > 100) ? 97 : readBuffer.position(); 
    for(int i = 0; i < position ;i++) {
      if(builder.length() > 0){
        builder.append(",");
      }
      builder.append(arr[i]&0xFF);
    }
    if (readBuffer.position() > 100) {
      builder.append("...");
    }
    log.trace("Read from ESX: {0}", builder);  
  }

  /**
   * Copies whole payloads from the peer input into the write buffer while each one fits with at
   * least one byte to spare; e.g. 10 bytes remaining and a 10-byte payload leaves it in nextFrame
   * for a later pass. A null from getNextFrameData ends the loop, and the flip/compact pair keeps
   * undecoded input at the front of the peer buffer.
   */
  private ByteBuffer loadBuffer(ByteBuffer input) {
    input.flip();    
    if ( nextFrame == null ) {
      nextFrame = _websocketUtils.getNextFrameData(input, _websocketContext);
    }
    ByteBuffer output = _channelContext.getWriteBuffer().getBuf();

    while ( nextFrame != null && nextFrame.length < output.remaining() ) {      
      output.put(nextFrame);   
      nextFrame =  _websocketUtils.getNextFrameData(input, _websocketContext);    
    }
    input.compact();
    return output;
  }
}
