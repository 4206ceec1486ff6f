package com.vmware.consoleproxy.async.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

import com.vmware.consoleproxy.testsupport.TestProxy;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;

import standin.CellStandIn;
import standin.HostStandIn;

/**
 * The validators behind the EventNotifier of the proxy's Spring context. The diagnostics logger is
 * process-wide, so counters are compared before and after.
 */
public class ConnectionValidatorsTest {

    private static final DiagnosticsLogger DIAGNOSTICS = DiagnosticsLoggerFactory.getInstance()
            .getLogger(ComponentType.CONSOLE_PROXY, "Connections");

    /**
     * Every TLS layer over a raw socket stays reachable: the JDK (17) finalizes a dropped SSLSocket with close(),
     * which writes close_notify into the raw stream and then reads it, taking the next layer's bytes.
     */
    private static final List<SSLSocket> LAYERS = Collections.synchronizedList(new ArrayList<SSLSocket>());

    private static boolean readsEnd(Socket s) throws IOException {
        try {
            return s.getInputStream().read() == -1;
        } catch (SocketException reset) {
            return true;
        }
    }

    private static String lastLabel(String series) {
        List<DiagnosticsLogger.Sample> samples = DIAGNOSTICS.getSamples(series);
        return samples.isEmpty() ? "" : samples.get(samples.size() - 1).getLabel();
    }

    /**
     * With limit.connections=2 (the listener's key counts, the new channel not yet) two clients complete
     * the TLS handshake; the third is closed without a byte, and (ACCEPT runs the limit before diagnostics) is
     * not counted.
     */
    @Test
    public void connectionOverLimitIsClosedUnanswered() throws Exception {
        try (TestProxy p = TestProxy.start("consoleproxy.limit.connections", "2")) {
            long total = DIAGNOSTICS.getCounter("totalConnections");
            try (SSLSocket first = p.connect(); SSLSocket second = p.connect(); Socket third = p.connectPlain()) {
                assertTrue(readsEnd(third));
                assertTrue(first.getSession().isValid() && second.getSession().isValid());
                assertEquals(total + 2, DIAGNOSTICS.getCounter("totalConnections"));
            }
        }
    }

    /**
     * A console session (CONNECT, authd USER) towards a host that accepts and stays silent;
     * the destination connection the MKS factory tracked is not initialised within connectionInitMs, so a pass
     * of the loop closes it and counts it as expired; the client is not told. (The initialised case:
     * ConnectAuthdTest relays past connectionInitMs.)
     */
    @Test
    public void uninitialisedDestinationIsExpired() throws Exception {
        try (TestProxy p = TestProxy.start("consoleproxy.timeout.connectionInitMs", "500");
                HostStandIn host = new HostStandIn(p.hostIp, 902)) {
            host.setStall(true);
            String ticket = new CellStandIn().augment(host.issueConsoleTicket("vm-9"), p.hostIp, host.getThumbprint(),
                    "vm-9", "VM 9", "org", "user");
            long total = DIAGNOSTICS.getCounter("totalConnections");
            long expired = DIAGNOSTICS.getCounter("expiredConnections");
            Socket raw = p.connectPlain();
            send(layer(raw, "TLSv1.2"), "CONNECT " + p.hostIp + ":902 HTTP/1.1\r\n");
            while (raw.getInputStream().read() != '\n') {
                // cleartext banner
            }
            SSLSocket authd = layer(raw, null);
            send(authd, "USER " + ticket);
            for (int i = 0; i < 500 && DIAGNOSTICS.getCounter("totalConnections") < total + 2; i++) {
                Thread.sleep(10);
            }
            Thread.sleep(1000);
            // any event runs a pass of the loop, which sweeps the tracker
            p.connectPlain().close();
            for (int i = 0; i < 500 && DIAGNOSTICS.getCounter("expiredConnections") == expired; i++) {
                Thread.sleep(10);
            }
            assertEquals(expired + 1, DIAGNOSTICS.getCounter("expiredConnections"));
            assertEquals("remote: /" + p.hostIp + ":902", lastLabel("expiredConnectionsInfo"));
            authd.setSoTimeout(500);
            try {
                fail("client told: " + authd.getInputStream().read());
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    private static SSLSocket layer(Socket raw, String protocol) throws IOException {
        SSLSocket s = (SSLSocket) TestProxy.trustAll().getSocketFactory().createSocket(raw, raw.getInetAddress()
                .getHostAddress(), raw.getPort(), false);
        LAYERS.add(s);
        if (protocol != null) {
            s.setEnabledProtocols(new String[] { protocol });
        }
        return s;
    }

    private static void send(Socket s, String text) throws IOException {
        s.getOutputStream().write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        s.getOutputStream().flush();
    }

    /** An accepted client counts in total and current while open, and leaves a lifetime sample on close. */
    @Test
    public void diagnosticsCountAcceptedConnections() throws Exception {
        try (TestProxy p = TestProxy.start()) {
            long total = DIAGNOSTICS.getCounter("totalConnections");
            long current = DIAGNOSTICS.getCounter("currentConnections");
            SSLSocket client = p.connect();
            assertEquals(total + 1, DIAGNOSTICS.getCounter("totalConnections"));
            assertEquals(current + 1, DIAGNOSTICS.getCounter("currentConnections"));
            String label = "remote: /" + client.getLocalAddress().getHostAddress() + ":"
                    + client.getLocalPort() + " local: /" + p.proxyIp + ":" + p.proxyPort;
            client.close();
            for (int i = 0; i < 500 && !lastLabel("connectionsTime").equals(label); i++) {
                Thread.sleep(10);
            }
            assertEquals(label, lastLabel("connectionsTime"));
            assertEquals(current, DIAGNOSTICS.getCounter("currentConnections"));
        }
    }
}
