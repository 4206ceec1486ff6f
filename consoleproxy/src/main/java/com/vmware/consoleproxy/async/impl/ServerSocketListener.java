/*
 * Accepts incoming TCP connections on a non-blocking server channel driven by a selector. listen
 * opens and binds the channel and registers this object for accept readiness; each later selection
 * calls performSelectionOperation, which accepts a client, reports an ACCEPT event and hands the
 * client channel to the connection handler. close releases the server channel and clears the
 * field, and listen asserts that no channel is open, so listen and close are meant to alternate.
 */
package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.async.IConnectionHandler;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ServerSocketListener implements ISelectionOperation {
    private static final Logger log = LoggerHelper.getLogger(ServerSocketListener.class.getName());

    private ServerSocketChannel _serverChannel;
    private IConnectionHandler _connHandler;

    public ServerSocketListener(IConnectionHandler connHandler) {
        setup(connHandler);
    }

    private void setup(IConnectionHandler connHandler) {
        _connHandler = connHandler;
    }

    /**
     * Must run while no server channel is open. Binding happens before registration, so a bind
     * failure throws IOException before the selector ever sees the channel.
     */
    public void listen(SelectorContext sel, String host, int port) throws IOException {
        assert _serverChannel == null;
        _serverChannel = ServerSocketChannel.open();
        _serverChannel.configureBlocking(false);
        ServerSocket ssock = _serverChannel.socket();
        SocketAddress addr = new InetSocketAddress(host, port);
        ssock.bind(addr);
        log.debug("Binding to port " + ssock.getLocalPort());
        sel.register(_serverChannel, SelectionKey.OP_ACCEPT, this);
    }

    public void close() {
        assert _serverChannel != null;
        if (_serverChannel != null) {
            try {
                _serverChannel.close();
            } catch (IOException e) {
            }
        }
        // Cleared even when closing throws, so listen can be called again afterwards.
        _serverChannel = null;
    }

    public ServerSocketChannel getServerChannel() {
        return _serverChannel;
    }

    @Override
    public boolean performSelectionOperation(SelectorContext sel, SelectionKey key) throws IOException {
        assert _serverChannel != null;
        boolean handled = false;
        // Keys that are not acceptable are left alone and reported as not handled, so the caller
        // can try other operations.
        if (key.isAcceptable()) {
            handled = true;
            try {
                // In non-blocking mode accept returns null when no connection is pending, and that
                // case does nothing.
                SocketChannel clientChannel = _serverChannel.accept();
                if (clientChannel != null) {
                    try {
                        sel.getEventNotifier().notifyEvent(sel, EventType.ACCEPT, clientChannel);
                        _connHandler.handleClientChannel(sel, clientChannel);
                    } catch (ValidationException ex) {
                        try {
                            // A ValidationException from the ACCEPT notification or from the
                            // handler rejects the connection: the client channel is closed and a
                            // CLOSE event is sent with no selector context, so state recorded on
                            // ACCEPT can be released.
                            clientChannel.close();
                        } catch (IOException e) {
                        } finally {
                            try {
                                sel.getEventNotifier().notifyEvent(null, EventType.CLOSE, clientChannel);
                            } catch (Exception e) {
                                log.warn("Failed to notify for CLOSE event.", e);
                            }
                        }
                    }
                }
            } catch (ClosedByInterruptException e) {
                // thread waiting was interrupted by some other thread, nothing
                // to do
            }
        }
        return handled;
    }
}
