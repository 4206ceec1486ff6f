/*
 * Starts the SSL handshake when a selector fires for a channel whose byte channel should be
 * secure. It silences the key and checks that the event belongs to this context's channel and that
 * the byte channel is an ISecureNioChannel. If the handshake has already finished, it sends an
 * SSL_HANDSHAKE event and stops. Otherwise it hands an SSLHandshakeTask to the server's handshake
 * thread pool, and that task later restores the key's interest ops.
 */
package com.vmware.consoleproxy.async.impl.ssl.operations;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.ProxyServerContext;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ssl.ISecureNioChannel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Frontend code that does the initial SSL handshaking. Takes care of making sure that key gets
 * notifications of the desired type once there is progress. The actual handshaking takes place in
 * {@link SSLHandshakeTask}
 */
public class SSLHandshakeOperation implements ISelectionOperation {

   private static final Logger log = LoggerHelper.getLogger(SSLHandshakeOperation.class.getName());
   private final ProxyServerContext _context;
   private final ChannelContext _channelContext;

   public SSLHandshakeOperation(ProxyServerContext context, ChannelContext channelContext) {
      _context = context;
      _channelContext = channelContext;
   }

   @Override
   public boolean performSelectionOperation(SelectorContext sel, SelectionKey key)
            throws IOException {
      log.trace("ENTERING {0} {1}", "SSLHandshakeOperation", "performSelectionOperation");
      // The handshake runs on another thread, so the selector must not dispatch this key again
      // meanwhile; the task sets new interest ops when it makes progress.
      key.interestOps(0); // disable any further events for that channel until the handshake is
                          // complete.

      ByteChannel byteChannel = _channelContext.getByteChannel();
      // Compares the key's channel with the context's channel by identity; a mismatch logs a
      // warning and closes the key's channel, after which the remaining checks still run.
      if (key.channel() != _channelContext.getSelectableChannel()) {
         log.warn(
                  "The event to channel {0} has been dispatched to the wrong operation with channel {1}",
                  key.channel(), _channelContext.getSelectableChannel());
         key.channel().close();
      }

      // A byte channel that is not secure cannot be handshaken, so the whole context is closed and
      // false is returned.
      if (!(byteChannel instanceof ISecureNioChannel)) {
         log.warn("byteChannel must be of type ISecureNioChannel, but is of type {0}. Channel Context: {1}", 
               byteChannel.getClass(),_channelContext);
         _channelContext.close();
         return false;
      }

      sel.getEventNotifier().notifyEvent(sel, EventType.CONFIG, key.channel());

      ISecureNioChannel sslCh = (ISecureNioChannel) byteChannel;
      log.trace("Ready ops: {0} on {1}", key.readyOps(), key.channel());
      log.trace("  sel ch: {0}   byte ch: {1}", _channelContext.getSelectableChannel(), byteChannel);
      // A repeat event after the handshake only emits SSL_HANDSHAKE and returns false without
      // scheduling another task.
      if (sslCh.isInitHandshakeComplete()) {
         sel.getEventNotifier().notifyEvent(sel, EventType.SSL_HANDSHAKE, key.channel());
         return false;
      }

      ExecutorService handshakeThreadPool = _context.getHandshakeThreadPool();
      // The task captures the key and context so that it can update interest ops and close the
      // context from the pool thread.
      SSLHandshakeTask task = new SSLHandshakeTask(key, _channelContext);
      try {
         handshakeThreadPool.execute(task);
      } catch (RejectedExecutionException e) {
         log.debug(e, "Unexpected exception while executing handshake task.");
      }
      // True is returned whenever a task has been offered to the pool.
      return true;
   }
}
