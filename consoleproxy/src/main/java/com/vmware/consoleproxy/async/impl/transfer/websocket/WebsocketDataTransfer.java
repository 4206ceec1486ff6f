package com.vmware.consoleproxy.async.impl.transfer.websocket;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A {@link IDataTransfer} implementation that reads a websocket frame from the channel's read
 * {@link ByteBuffer}, hands the unframed data to an optional handshake processor and then writes
 * the configured output to the channel's write buffer.
 */
public class WebsocketDataTransfer implements IDataTransfer {

   static final Logger log = LoggerHelper.getLogger(WebsocketDataTransfer.class.getName());

   /**
    * Key under which the websocket accept key is stored.
    */
   public static final String ACCEPT_KEY = "WebsocketDataTransfer.acceptKey";

   private final ChannelContext channelContext;
   private final WebsocketUtils websocketUtils;
   private final String name;
   private byte[] output;
   private final WebsocketHandshakeDataProcessor processor;
   private boolean readComplete;
   private boolean writeComplete;

   public WebsocketDataTransfer(final ChannelContext channelContext,
                                final WebsocketUtils websocketUtils,
                                final String name) {
      this(channelContext, websocketUtils, name, null, null);
   }

   public WebsocketDataTransfer(final ChannelContext channelContext,
                                final WebsocketUtils websocketUtils,
                                final String name,
                                final byte[] output) {
      this(channelContext, websocketUtils, name, output, null);
   }

   public WebsocketDataTransfer(final ChannelContext channelContext,
                                final WebsocketUtils websocketUtils,
                                final String name,
                                final byte[] output,
                                final WebsocketHandshakeDataProcessor processor) {
      this.channelContext = channelContext;
      this.websocketUtils = websocketUtils;
      this.name = name;
      this.output = output;
      this.processor = processor;
   }

   public void setOutput(byte[] output) {
      this.output = output;
   }

   public void setReadComplete(boolean readComplete) {
      this.readComplete = readComplete;
   }

   /**
    * Returns true while the transfer still has work to do and should run again, and false once the
    * read step is done and any output has been queued. The read step runs at most once, because
    * readComplete is never reset here.
    */
   @Override
   public boolean performTransfer() throws IOException {
      log.trace("ENTERING {0} [{1}] {2}",
              getClass().getName(), name, "performTransfer");

      if (!readComplete) {
         /*
          * Read handshake response (this will come from buffered data read from the websocket)
          */
         final ByteBuffer data = channelContext.getReadBuffer().getBuf();

         // In write mode the position counts the bytes read so far. Until a whole frame has arrived
         // the registrations are refreshed and the transfer stays pending.
         if (data.position() <= 0 || !websocketUtils.isCompleteFrame(data.array(), data.position())) {
            log.trace("{0} - No whole frame available for read", name);
            channelContext.updateChannelEventRegistrations();
            return true;
         }

         if (processor != null) {
            // Flip so the limit marks the end of the received bytes. The copy below starts at
            // array index 0, which needs the buffer to have an accessible backing array.
            data.flip();

            final byte[] inputBytes = new byte[data.limit()];
            System.arraycopy(data.array(), 0, inputBytes, 0, data.limit());

            // The whole buffer is unmasked as one frame.
            final byte[] responseBytes = websocketUtils.unframeData(inputBytes);

            if (log.isTraceEnabled()) {
               log.trace("Got {0} bytes of encoded data.", responseBytes.length);
            }

            processor.processData(responseBytes);
         }

         // Received data is dropped even when no processor is set.
         data.clear();
         readComplete = true;
         log.trace("{0} read complete.", name);
      }

      // This runs on every call, so any bytes that arrive after the read step are dropped.
      channelContext.getReadBuffer().getBuf().clear();

      // The output is queued at most once. With null output the transfer completes as soon as
      // reading is done; otherwise it returns false on the call after queueing.
      if (!writeComplete && output != null) {
         log.trace("{0} - Populating write buffer with {1} bytes: {2}", name, output.length, output);
         final BufferContext writeBuffer = channelContext.getWriteBuffer();
         writeBuffer.put(output);
         writeComplete = true;
         channelContext.updateChannelEventRegistrations();
         return true;
      } else {
         log.trace("Returning COMPLETE from {0} [{1}]",
                 getClass().getName(), name);
         return false;
      }
   }

   @Override
   public void performClose(ChannelContext channelContext) throws IOException {
      // do nothing
   }
}
