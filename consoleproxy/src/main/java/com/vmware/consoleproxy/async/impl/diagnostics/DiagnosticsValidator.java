/*
 * Keeps connection statistics for the console proxy by reacting to channel events. ACCEPT and
 * CONNECT events start tracking a channel: shared counters are raised, a stopwatch is started and
 * an entry is stored in a concurrent map keyed by the channel. EXPIRED events add to expiry
 * statistics for a tracked channel without ending its tracking. CLOSE events remove the entry,
 * stop its stopwatch and lower the current count. EXPIRED and CLOSE events for channels that are
 * not tracked are ignored.
 */
package com.vmware.consoleproxy.async.impl.diagnostics;

import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.IEventValidator;
import com.vmware.consoleproxy.async.impl.ValidationException;
import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.consoleproxy.data.common.Pair;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.time.StopWatch;

public class DiagnosticsValidator implements IEventValidator {

    /**
     * Per-channel record: the label used in samples, the diagnostics logger the counters went to,
     * and the stopwatch started when tracking began.
     */
    static class DiagnosticsInfo {
        final String identifier;
        final DiagnosticsLogger diagnostics;
        final StopWatch stopWatch;

        DiagnosticsInfo(String identifier, DiagnosticsLogger diagnostics, StopWatch stopWatch) {
            this.identifier = identifier;
            this.diagnostics = diagnostics;
            this.stopWatch = stopWatch;
        }
    }

    private static final Logger log = LoggerHelper.getLogger(DiagnosticsValidator.class.getName());

    private static final String CONNECTIONS_LOGGER = "Connections";
    private static final String CONNECTIONS_TOTAL = "totalConnections";
    private static final String CONNECTIONS_CURRENT = "currentConnections";
    private static final String CONNECTIONS_EXPIRED = "expiredConnections";
    private static final String CONNECTIONS_EXPIRED_INFO = "expiredConnectionsInfo";
    private static final String CONNECTIONS_TIME = "connectionsTime";

    private final ConsoleProxyConfigurationService consoleProxyConfigurationService;
    /**
     * An entry lives from ACCEPT or CONNECT until CLOSE; the concurrent map allows access from
     * several threads without external locking.
     */
    private final ConcurrentMap<SocketChannel, DiagnosticsInfo> trackedConnections;
    /**
     * Read once at construction, so later configuration changes do not affect this validator.
     */
    private final int maxSamples;

    public DiagnosticsValidator(ConsoleProxyConfigurationService consoleProxyConfigurationService) {
        this.consoleProxyConfigurationService = consoleProxyConfigurationService;
        trackedConnections = new ConcurrentHashMap<SocketChannel, DiagnosticsInfo>();
        maxSamples = consoleProxyConfigurationService.getMaxDiagnosticSamples();
    }

    @Override
    public void validate(SelectorContext selCtx, EventType event, Object target, int arg) throws ValidationException {
        // The target type depends on the event: a SocketChannel for ACCEPT, CLOSE and EXPIRED, and
        // a pair of destination address and new channel for CONNECT. Any other event trips an
        // assertion when assertions are enabled and is otherwise ignored.
        switch (event) {
        case ACCEPT:
            doAcceptEvent((SocketChannel) target);
            break;

        case CONNECT:
            doConnectEvent((Pair<InetSocketAddress, SocketChannel>) target);
            break;

        case CLOSE:
            doCloseEvent((SocketChannel) target);
            break;

        case EXPIRED:
            doExpiredEvent((SocketChannel) target);
            break;

        default:
            assert false : "DiagnosticsValidator could not process event: " + event;
            break;
        }
    }

    private void doAcceptEvent(SocketChannel channel) {
        addChannel(channel, identifyChannel(channel));
    }

    private void doConnectEvent(Pair<InetSocketAddress, SocketChannel> args) {
        // Outgoing channels are labelled by the destination address alone, which the pair carries
        // before the connection completes.
        addChannel(args.getSecond(), "remote: " + args.getFirst().toString());
    }

    private void doCloseEvent(SocketChannel channel) {
        removeChannel(channel);
    }

    private void addChannel(SocketChannel channel, String identifier) {
        // get diagnostics instance
        DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().getLogger(
                ComponentType.CONSOLE_PROXY, CONNECTIONS_LOGGER);
        // Total counts every connection ever tracked; current is lowered again in removeChannel,
        // so it follows the number of open tracked connections.
        diagnostics.increment(CONNECTIONS_TOTAL);
        diagnostics.increment(CONNECTIONS_CURRENT);
        // set max samples
        diagnostics.setMaxSamples(CONNECTIONS_TIME, maxSamples);
        diagnostics.setMaxSamples(CONNECTIONS_EXPIRED_INFO, maxSamples);

        // start stop watch
        StopWatch stopWatch = diagnostics.createStopWatch(CONNECTIONS_TIME, identifier);
        // The stopwatch is created under the connection-time key with this connection's label and
        // runs until removeChannel stops it.
        stopWatch.start();

        if (log.isTraceEnabled()) {
            log.trace("Add diagnostics for channel: 0x{0} [{1}]", Long.toHexString(channel.hashCode()), channel);
        }

        // track info of the connection
        trackedConnections.put(channel, new DiagnosticsInfo(identifier, diagnostics, stopWatch));
    }

    private void doExpiredEvent(SocketChannel channel) {
        // get tracked info of the connection
        DiagnosticsInfo info = trackedConnections.get(channel);
        if (info != null) {
            // Expiry does not end tracking: the counter is raised and one sample of value 1 is
            // recorded under the connection's label, and the entry stays until CLOSE.
            info.diagnostics.increment(CONNECTIONS_EXPIRED);
            info.diagnostics.sample(CONNECTIONS_EXPIRED_INFO, info.identifier, 1L, false);

            if (log.isTraceEnabled()) {
                log.trace("Expired channel: 0x{0} [{1}]", Long.toHexString(channel.hashCode()), channel);
            }
        }
    }

    private void removeChannel(SocketChannel channel) {
        // stop watch and get the info
        DiagnosticsInfo info = trackedConnections.remove(channel);
        if (info != null) {
            info.stopWatch.stop();
            info.diagnostics.decrement(CONNECTIONS_CURRENT);
            
            if (log.isTraceEnabled()) {
                long diff = info.stopWatch.getTime();
                log.trace("Remove diagnostics for channel: 0x{0} [{1}] time: {2} ms", Long.toHexString(channel
                        .hashCode()), channel, diff);
            }
        }
    }

    private String identifyChannel(SocketChannel channel) {
        StringBuilder sb = new StringBuilder(32);
        if (channel != null) {
            Socket socket = channel.socket();
            if (socket != null) {
                SocketAddress remote = socket.getRemoteSocketAddress();
                SocketAddress local = socket.getLocalSocketAddress();
                if (remote != null || local != null) {
                    sb.append("remote: ").append(remote).append(' ');
                    sb.append("local: ").append(local);
                }
                else {
                    sb.append("socket: ").append(socket);
                }
            }
            else {
                sb.append("channel: ").append(channel);
            }
        }
        else {
            sb.append("null");
        }
        return sb.toString();
    }

}
