package com.vmware.consoleproxy.async.impl.ssl;

import com.vmware.consoleproxy.async.impl.BufferContext;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

/**
 * A byte channel that carries application data through an SSLEngine over a non-blocking socket.
 * Application data goes through the buffers of its buffer handler.
 */
public interface ISecureNioChannel extends ByteChannel {

    /**
     * @return the handler of the application read and write buffers
     */
    ApplicationBufferHandler getBufHandler();

    /**
     * @return the underlying socket channel
     */
    SocketChannel getIOChannel();

    /**
     * Advances the initial handshake without blocking.
     * @param read whether the socket may be read
     * @param write whether the socket may be written
     * @return 0 when the handshake is complete, else the SelectionKey.OP_* the handshake waits for
     * @throws IOException
     */
    int handshake(boolean read, boolean write) throws IOException;

    boolean isInitHandshakeComplete();

    /**
     * Reads and decrypts into the application read buffer
     * @return the number of bytes produced, -1 at the end of the stream
     * @throws IOException
     */
    int read(BufferContext dst) throws IOException;

    /**
     * Encrypts from the application write buffer and sends
     * @return the number of bytes consumed
     * @throws IOException
     */
    int write(BufferContext src) throws IOException;

    SSLEngine getSslEngine();
}
