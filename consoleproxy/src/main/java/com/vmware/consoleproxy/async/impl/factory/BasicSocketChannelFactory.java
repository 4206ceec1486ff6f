/*
 * Builds the per-connection machinery for a proxy that forwards each client to one fixed
 * destination. initServerChannel sets up the accepted client side: it creates a ProxyTransfer and
 * registers a serial chain made of a connection operation, an operation that opens the outgoing
 * connection to the fixed destination through this factory, a wait step, and parallel read and
 * write. createSocketChannel opens an outgoing non-blocking channel. initClientChannel registers
 * such a channel with a matching chain whose contexts share the same ProxyTransfer and link back
 * to the source side.
 */
package com.vmware.consoleproxy.async.impl.factory;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.ISocketChannelFactory;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.operations.CompositeParallelSelectionOperation;
import com.vmware.consoleproxy.async.impl.operations.CompositeSerialSelectionOperation;
import com.vmware.consoleproxy.async.impl.operations.ConnectionOperation;
import com.vmware.consoleproxy.async.impl.operations.InitialClientTalk;
import com.vmware.consoleproxy.async.impl.operations.InitiateFixedClientConnectionOperation;
import com.vmware.consoleproxy.async.impl.operations.NotifyOperation;
import com.vmware.consoleproxy.async.impl.operations.ReadOperation;
import com.vmware.consoleproxy.async.impl.operations.UpdateRegistrationsOperation;
import com.vmware.consoleproxy.async.impl.operations.WaitOperation;
import com.vmware.consoleproxy.async.impl.operations.WriteOperation;
import com.vmware.consoleproxy.async.impl.transfer.ProxyTransfer;
import com.vmware.consoleproxy.data.common.Pair;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;

public class BasicSocketChannelFactory implements ISocketChannelFactory {

    /**
     * Destination for every proxied connection; the no-argument constructor leaves the host null
     * and the port 0.
     */
    private final String _destHost;
    private final int _destPort;

    public BasicSocketChannelFactory() {
        this(null, 0);
    }

    public BasicSocketChannelFactory(String destHost, int destPort) {
        _destHost = destHost;
        _destPort = destPort;
    }

    @Override
    public SocketChannel createSocketChannel(SelectorContext selCtx, String host, int port) throws IOException {
        SocketChannel ch = SocketChannel.open();
        ch.configureBlocking(false);
        InetSocketAddress address = new InetSocketAddress(host, port);
        // CONNECT is reported before connect is called, so a validator can start tracking the
        // channel, labelled by its destination, as soon as it exists.
        selCtx.getEventNotifier().notifyEvent(selCtx, EventType.CONNECT, new Pair<InetSocketAddress, SocketChannel>(address, ch));
        // On a non-blocking channel connect may return before the connection is established, so
        // the returned channel can still be pending.
        ch.connect(new InetSocketAddress(host, port));
        return ch;
    }

    @Override
    public void initServerChannel(ProxyContext proxyContext) throws IOException {
        // context for the source/server channel
        SelectorContext selCtx = proxyContext.getSelectorContext();
        ChannelContext chanCtx = proxyContext.getSourceChannelContext();
        SocketChannel ch = chanCtx.getSelectableChannel();
        // A fresh channel context with no key replaces the one passed in; only the selector
        // context and channel are taken from the argument, and the key is filled in after
        // registration below.
        ChannelContext chCtx = new ChannelContext(selCtx.getEventNotifier(), ch, null);
        ProxyContext proxyCtx = new ProxyContext(selCtx, chCtx);

        // setup proxy transfer
        proxyCtx.setProxyTransfer(new ProxyTransfer(proxyCtx));
        // The same transfer object is handed to the source read and write operations here, and the
        // destination side obtains it from the proxy context in initClientChannel.
        IDataTransfer proxyTransfer = proxyCtx.getProxyTransfer();

        ISelectionOperation connectionOp = new ConnectionOperation();
        WaitOperation waitOp = new WaitOperation(proxyCtx);
        // Receives this factory and the fixed destination so it can open the outgoing channel.
        ISelectionOperation initialOp = new InitiateFixedClientConnectionOperation(proxyCtx, this, _destHost, _destPort);

        ISelectionOperation readOp = new ReadOperation(proxyCtx.getSourceChannelContext(), proxyTransfer);
        ISelectionOperation writeOp = new WriteOperation(proxyCtx.getSourceChannelContext(), proxyTransfer);
        ISelectionOperation[] readWriteOps = { readOp, writeOp };
        CompositeParallelSelectionOperation readWriteOp = new CompositeParallelSelectionOperation(readWriteOps);
        // Listed in the order the serial composite receives them: connection, outgoing connection,
        // wait, then parallel read and write on the source channel.
        ISelectionOperation[] ops = { connectionOp, initialOp, waitOp, readWriteOp };
        CompositeSerialSelectionOperation compositeOp = new CompositeSerialSelectionOperation(ops);
        // The key from this registration is stored in the context because the context was built
        // without one.
        SelectionKey sourceKey = selCtx.register(ch, ch.validOps(), compositeOp);
        chCtx.setSelectionKey(sourceKey);
    }

    @Override
    public void initClientChannel(SelectorContext selCtx, SocketChannel ch, ProxyContext proxyCtx,
            byte[] initialRequest) throws IOException {
        // Built without a key; the key is set after registration at the end.
        ChannelContext destinationChannelContext = new ChannelContext(selCtx.getEventNotifier(), ch, null);
        proxyCtx.setDestinationChannelContext(destinationChannelContext);
        ChannelContext sourceChannelContext = proxyCtx.getSourceChannelContext();
        // Links the destination back to the source side; only this direction is set here.
        destinationChannelContext.setPeer(sourceChannelContext);
        ISelectionOperation connectionOp = new ConnectionOperation();
        ISelectionOperation initialOp = new InitialClientTalk(proxyCtx);
        ISelectionOperation notifyOp = new NotifyOperation(proxyCtx);
        ISelectionOperation readOp = new ReadOperation(destinationChannelContext, proxyCtx.getProxyTransfer());
        ISelectionOperation writeOp = new WriteOperation(destinationChannelContext, proxyCtx.getProxyTransfer());
        // Besides reading and writing the destination, this parallel group runs a registrations
        // update built from the shared transfer, which the source side's group does not have.
        ISelectionOperation updateOp = new UpdateRegistrationsOperation(proxyCtx.getProxyTransfer());
        ISelectionOperation[] readWriteOps = { readOp, writeOp, updateOp };
        CompositeParallelSelectionOperation readWriteOp = new CompositeParallelSelectionOperation(readWriteOps);
        // Chain for the destination: connection operation, initial talk, notification, then the
        // parallel group.
        List<ISelectionOperation> ops = Arrays.asList(connectionOp, initialOp, notifyOp, readWriteOp);
        CompositeSerialSelectionOperation compositeOp = new CompositeSerialSelectionOperation(ops);
        SelectionKey key = selCtx.register(ch, ch.validOps(), compositeOp);
        destinationChannelContext.setSelectionKey(key);
    }

}
