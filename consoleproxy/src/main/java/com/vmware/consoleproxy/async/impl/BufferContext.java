/*
 * Wraps a ByteBuffer that can be swapped for a larger copy, with a size cap read from the
 * configuration service, or a built-in default when that service is unavailable. The size-taking
 * constructor and both enlargeBuffer methods refuse to go over the cap by throwing
 * BufferOverflowException. put(ByteBuffer) grows the buffer by doubling until the source fits,
 * while the byte-array puts never grow it.
 */
package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.async.Constants;
import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.consoleproxy.services.BeanProvider;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class BufferContext {
   private static final Logger log = LoggerHelper.getLogger(BufferContext.class.getName());
   private int maxBufferSize; // in bytes
   private ByteBuffer _buf;

   public BufferContext(int size) {
      initMaxBufferSize();
      if (size > maxBufferSize) {
         log.error("Requested buffer size of {0}, but max size is {1}. Denying.", size, maxBufferSize);
         throw new BufferOverflowException();
      }
      _buf = ByteBuffer.allocate(size);
   }

   /**
    * Wraps the given buffer as it is; unlike the size constructor, this one does not check its
    * capacity against the cap.
    */
   public BufferContext(ByteBuffer buf) {
      initMaxBufferSize();
      _buf = buf;
   }

   public ByteBuffer getBuf() {
      return _buf;
   }

   private void initMaxBufferSize() {
      final ConsoleProxyConfigurationService consoleProxyConfigurationService = BeanProvider.getConsoleProxyConfigurationService();
      maxBufferSize = Constants.ConfigurationProperties.DEFAULT_MAX_BUFFER_SIZE;  // 1MB is the default
      if (consoleProxyConfigurationService != null) {
         maxBufferSize = consoleProxyConfigurationService.getBufferMaxSize();
      }
   }

   public void enlargeBuffer() {
      final int size = _buf.capacity();

      if (size >= maxBufferSize) {
         log.error("Buffer size is already at maximum: {0}. Denying resize.", size);
         throw new BufferOverflowException();
      }

      // Doubles the capacity but clamps it to the cap. With a cap of 1000, 400 grows to 800 and
      // 800 to 1000, while a buffer already at 1000 is refused above.
      int newSize = size * 2;
      if (newSize > maxBufferSize) {
         newSize = maxBufferSize;
      }

      enlargeBuffer(newSize);
   }

   /**
    * Copies the bytes from 0 up to the current position into a new heap buffer of the given size,
    * so the buffer must be in write mode. The new buffer keeps the same position and is ready for
    * further writes. A size below the current position makes the copy overflow.
    */
   public void enlargeBuffer(int size) {
      if (size > maxBufferSize) {
         log.error("Requested buffer resize to {0}, but max size is {1}. Denying.", size, maxBufferSize);
         throw new BufferOverflowException();
      }

      log.trace("Explicitly enlarging buffer {0} to {1} bytes", this, size);
      final ByteBuffer newBuf = ByteBuffer.allocate(size);
      _buf.flip();
      newBuf.put(_buf);
      _buf = newBuf;
   }

   public final BufferContext put(final byte[] src) {
      _buf.put(src);
      return this;
   }

   public BufferContext put(final ByteBuffer src) {
      // Grows until the source's remaining bytes fit after the current position. At position 900
      // and capacity 1000, adding 300 bytes takes one doubling to 2000, if the cap allows it.
      while ((_buf.position() + src.limit() - src.position()) > _buf.capacity()) {
         enlargeBuffer();
      }
      _buf.put(src);
      return this;
   }

   /**
    * Reads src from its position to its limit, so src must be flipped first; the call advances
    * src's position.
    */
   public BufferContext put(final BufferContext src) {
      return put(src.getBuf());
   }

   public final int capacity() {
      return _buf.capacity();
   }

   public ByteBuffer compact() {
      return _buf.compact();
   }

   public final Buffer flip() {
      return _buf.flip();
   }

   public final boolean hasRemaining() {
      return _buf.hasRemaining();
   }

   public final int limit() {
      return _buf.limit();
   }

   public final int position() {
      return _buf.position();
   }

   public final int remaining() {
      return _buf.remaining();
   }

   public final Buffer clear() {
      return _buf.clear();
   }

   public final byte[] array() {
      return _buf.array();
   }

   public final Buffer position(int newPosition) {
      return _buf.position(newPosition);
   }

   public final Buffer limit(int newLimit) {
      return _buf.limit(newLimit);
   }

   public ByteBuffer put(byte[] src, int offset, int length) {
      return _buf.put(src, offset, length);
   }

   @Override
   public String toString() {
      return _buf.toString();
   }


}
