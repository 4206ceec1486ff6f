/*
 * Runs one step of the SSL handshake on a pool thread and tells the selector what to wait for
 * next. The secure channel's handshake result either becomes the key's new interest ops, or, once
 * the handshake is complete, the key is reopened to all valid ops. Any exception closes the
 * channel context. Finally the selector is woken so that a key it blocked on with zero interest
 * ops is selected again.
 */
package com.vmware.consoleproxy.async.impl.ssl.operations;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.impl.ssl.ISecureNioChannel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.TimerTask;

/**
 * Does the actual SSL handshaking.
 */
public class SSLHandshakeTask extends TimerTask {

   private static final Logger log = LoggerHelper.getLogger(SSLHandshakeTask.class.getName());
   private final SelectionKey _key;
   private final ChannelContext _channelContext;
   /**
    * The cast assumes the context already holds a secure channel, which SSLHandshakeOperation
    * checks before creating this task.
    */
   private final ISecureNioChannel _sslCh;

   public SSLHandshakeTask(SelectionKey key, ChannelContext channelContext) {
      _key = key;
      _channelContext = channelContext;
      _sslCh = (ISecureNioChannel) channelContext.getByteChannel();
   }

   @Override
   public void run() {
      log.trace("handshaking");
      SocketChannel ch = null;

      try {
         ch = _sslCh.getIOChannel();
         // A nonzero result is a set of interest ops the handshake still needs, for example
         // OP_READ while waiting for the peer's next message.
         int ret = _sslCh.handshake(true, true);
         if (ret != 0) {
            log.trace("making handshake with {0} interestOps: {1}", ch.socket().getInetAddress(),
                     ret);
            _key.interestOps(ret);
         } else {
            // A zero result with an unfinished handshake only logs, leaving the interest ops
            // unchanged.
            if (_sslCh.isInitHandshakeComplete()) {
               log.trace("handshake complete with {0}", ch.socket().getInetAddress());
               _key.interestOps(ch.validOps());
            } else {
               log.trace("error in handshake with {0}", ch.socket().getInetAddress());
            }
         }
      } catch (Exception e) {
         log.debug("Exception during handshake: {0}", e);
         log.trace(e, "Exception during handshake");
         if (ch != null) {
            log.trace("Closing socket: {0}", ch.socket());
         }
         // Failures while closing are ignored, since the connection is being abandoned anyway.
         try {
            _channelContext.close();
         } catch (IOException e1) {
            // ignore
         }
      }

      try {
         if (_key.isValid()) {
            // wake the selector so that it picks up the changed interest ops
            _key.selector().wakeup();
         }
      } catch (Exception e) {
         // ignore
      }
   }
}
