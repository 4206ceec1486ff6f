/*
 * Supplies a fixed pair of read and write BufferContexts, allocated either as direct or as heap
 * buffers; their sizes are not checked against the buffer cap.
 */
package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.async.impl.ssl.ApplicationBufferHandler;

import java.nio.ByteBuffer;

public class NioBufferHandler implements ApplicationBufferHandler {
	protected BufferContext readbuf = null;
	protected BufferContext writebuf = null;

	public NioBufferHandler(final int readsize, final int writesize,
			final boolean direct) {
		if (direct) {
			// Direct buffers have no accessible backing array, so array() on these contexts throws
			// UnsupportedOperationException; enlarging one replaces it with a heap buffer.
			readbuf = new BufferContext(ByteBuffer.allocateDirect(readsize));
			writebuf = new BufferContext(ByteBuffer.allocateDirect(writesize));
		} else {
			readbuf = new BufferContext(ByteBuffer.allocate(readsize));
			writebuf = new BufferContext(ByteBuffer.allocate(writesize));
		}
	}

	public ByteBuffer expand(ByteBuffer buffer, int remaining) {
		return buffer;
	}

	@Override
	public BufferContext getReadBuffer() {
		return readbuf;
	}

	@Override
	public BufferContext getWriteBuffer() {
		return writebuf;
	}

}
