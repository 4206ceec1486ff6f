/*
 * Turns each accepted client channel into the source side of a proxied connection.
 * handleClientChannel registers the channel with this object as its selection operation. On the
 * first selection, performSelectionOperation wraps the channel and its key in fresh contexts and
 * passes them to the socket channel factory, which sets up the per-connection operations.
 */
package com.vmware.consoleproxy.async.impl;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IConnectionHandler;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.ISocketChannelFactory;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.factory.BasicSocketChannelFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class SimpleProxyConnectionHandler implements IConnectionHandler, ISelectionOperation {
    private static final Logger log = LoggerHelper.getLogger(SimpleProxyConnectionHandler.class.getName());

    private final ISocketChannelFactory _factory;

    /**
     * Uses a factory with no destination host and port 0.
     */
    public SimpleProxyConnectionHandler() {
        this(new BasicSocketChannelFactory());
    }

    public SimpleProxyConnectionHandler(ISocketChannelFactory factory) {
        _factory = factory;
    }

    @Override
    public void handleClientChannel(SelectorContext sel, SocketChannel clientChannel) throws IOException {
        // Selector registration requires a non-blocking channel; all valid operations are
        // requested so that readiness of any kind starts setup.
        clientChannel.configureBlocking(false);
        sel.register(clientChannel, clientChannel.validOps(), this);
    }

    @Override
    public boolean performSelectionOperation(SelectorContext sel, SelectionKey key) throws IOException {
        sel.getEventNotifier().notifyEvent(sel, EventType.CONFIG, key.channel());
        boolean handled = false;
        SocketChannel srcCh = (SocketChannel) key.channel();
        ChannelContext channelContext = new ChannelContext(sel.getEventNotifier(), srcCh, key);
        ProxyContext proxyContext = new ProxyContext(sel, channelContext);
        // In BasicSocketChannelFactory this registers the channel again, with a composite
        // operation as its handler.
        _factory.initServerChannel(proxyContext);
        handled = true;
        if (log.isTraceEnabled()) {
            log.trace("Initiated handling for channel 0x{0} [{1}]", Long.toHexString(srcCh.hashCode()), srcCh);
        }
        return handled;
    }
}
