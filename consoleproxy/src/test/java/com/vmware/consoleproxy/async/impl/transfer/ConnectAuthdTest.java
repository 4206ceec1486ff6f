/*
 * Drives a console client through the proxy to a host on port 902. A plain socket first carries a
 * TLS 1.2 layer for the HTTP CONNECT, then a cleartext banner, then a fresh TLS layer for the
 * authd lines (USER, XPAS, CONNECT, THUMBPRINT). The host records the lines it receives, so the
 * tests can check how the proxy rewrites them. All TLS layers sit on the same raw socket and go
 * into the shared LAYERS list, so the order connect, layer, send and readLine has to hold.
 */
package com.vmware.consoleproxy.async.impl.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.consoleproxy.data.mks.Mangler;
import com.vmware.consoleproxy.services.BeanProvider;
import com.vmware.consoleproxy.testsupport.TestProxy;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.vcloud.common.ssl.SslHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

import standin.CellStandIn;
import standin.HostStandIn;

/**
 * A console client sends CONNECT and talks authd through the proxy to the host stand-in.
 */
public class ConnectAuthdTest {

    /**
     * One name serves for issuing the real ticket, building the augmented ticket and the vmx path,
     * so host.vmOf can map the announced ticket back to it.
     */
    private static final String VM = "vm-42";

    /**
     * Every TLS layer over a raw socket stays reachable: the JDK (17) finalizes a dropped SSLSocket with close(),
     * which writes close_notify into the raw stream and then reads it, taking the next layer's bytes.
     */
    private static final List<SSLSocket> LAYERS = Collections.synchronizedList(new ArrayList<SSLSocket>());

    /** CONNECT, banner, TLS, USER/XPAS/CONNECT relayed with rewriting, then end-to-end TLS to the host. */
    @Test
    public void consoleSessionThroughAuthd() throws Exception {
        // connectionInitMs of 1000 is below the 1500 ms sleep further down, so the relay is
        // checked to outlive the initialisation window.
        try (TestProxy p = TestProxy.start("consoleproxy.timeout.connectionInitMs", "1000");
                HostStandIn host = new HostStandIn(p.hostIp, 902)) {
            // Only the host knows this real ticket; the client sends only its augmented form, and
            // the proxy must hand the real one on (checked by the lines.contains assertions).
            String real = host.issueConsoleTicket(VM);
            Socket raw = connect(p);
            SSLSocket authd = layer(raw, null);
            send(authd, "USER " + augment(p, host, real));
            assertEquals("331 Password required", readLine(authd.getInputStream()));
            // The client's own password must not reach the host; the proxy sends instead an XPAS
            // carrying the real ticket mangled with the key shown.
            send(authd, "XPAS secret-of-the-client");
            assertEquals("230 User logged in", readLine(authd.getInputStream()));
            send(authd, "CONNECT " + URLEncoder.encode(HostStandIn.vmxPath(VM), "UTF-8") + " mks");

            // The reply is split at commas: parts[0] is an augmented ticket, and parts[1] must be
            // the proxy's address rather than the host's, so the client's next connection goes
            // through the proxy again.
            String ticketLine = readLine(authd.getInputStream());
            assertTrue(ticketLine, ticketLine.startsWith("630 Ticket "));
            String[] parts = ticketLine.substring("630 Ticket ".length()).split(",");
            assertEquals(p.proxyIp, parts[1]);
            assertEquals("902", parts[2]);
            // BeanProvider returns null until Spring fills it, so this relies on TestProxy.start
            // having built the context.
            TicketDesc announced = BeanProvider.getTicketAugmentation().parseAugmentedTicket(parts[0]);
            assertEquals(p.hostIp, announced.getHost());
            assertEquals(VM, host.vmOf(announced.getTicket()));
            assertEquals("200 Connect", readLine(authd.getInputStream()));

            List<String> lines = host.getReceivedLines();
            assertTrue(lines.toString(), lines.contains("USER " + real));
            assertTrue(lines.toString(), lines.contains("XPAS " + new Mangler().mangle(real, "InSeCuRe")));
            assertFalse(lines.toString(), lines.contains("XPAS secret-of-the-client"));

            // the proxy is now a blind relay: TLS end to end with the host, bytes both ways unchanged
            SSLSocket endToEnd = layer(raw, null);
            // A matching host thumbprint shows the new TLS session ends at the host and not at the
            // proxy.
            assertTrue(new SslHelper().verifyPeerThumbprint(host.getThumbprint(), endToEnd.getSession()));
            echo(endToEnd, 3000);
            Thread.sleep(1500); // > connectionInitMs: the destination is initialised, not cut
            echo(endToEnd, 70000);
        }
    }

    /** A USER ticket that is no augmented ticket closes the client connection; no host is reached. */
    @Test
    public void badUserTicketClosesConnection() throws Exception {
        try (TestProxy p = TestProxy.start(); HostStandIn host = new HostStandIn(p.hostIp, 902)) {
            Socket raw = connect(p);
            SSLSocket authd = layer(raw, null);
            send(authd, "USER cst-not-a-ticket");
            // The bad ticket must close the connection before anything is forwarded, so the host's
            // received-line list stays empty.
            TestProxy.assertClosed(authd);
            assertTrue(host.getReceivedLines().isEmpty());
        }
    }

    /** USER and relayed lines split over several reads are joined before they are handled. */
    @Test
    public void linesSplitAcrossReads() throws Exception {
        try (TestProxy p = TestProxy.start(); HostStandIn host = new HostStandIn(p.hostIp, 902)) {
            String real = host.issueConsoleTicket(VM);
            Socket raw = connect(p);
            SSLSocket authd = layer(raw, null);
            String user = "USER " + augment(p, host, real) + "\r\n";
            // The cuts at offsets 3 and 20 split both the USER keyword and the ticket. The 200 ms
            // pauses give the proxy a chance to read each piece separately.
            sendInPieces(authd, user.substring(0, 3), user.substring(3, 20), user.substring(20));
            assertEquals("331 Password required", readLine(authd.getInputStream()));
            // The second piece ends with CR and the third starts with LF, so even the line end is
            // split. The XPAS end and the THUMBPRINT start also share one piece.
            sendInPieces(authd, "XP", "AS x\r", "\nTHUMB", "PRINT 0123456789abcdef\r\n");
            assertEquals("230 User logged in", readLine(authd.getInputStream()));
            // The host answers THUMBPRINT with "200 " and its thumbprint, and the proxy relays
            // that line unchanged.
            assertEquals("200 " + host.getThumbprint(), readLine(authd.getInputStream()));
            List<String> lines = host.getReceivedLines();
            assertEquals("USER " + real, lines.get(0));
            assertEquals("XPAS " + new Mangler().mangle(real, "InSeCuRe"), lines.get(1));
            assertEquals("THUMBPRINT 0123456789abcdef", lines.get(2));
        }
    }

    private static String augment(TestProxy p, HostStandIn host, String real) {
        return new CellStandIn().augment(real, p.hostIp, host.getThumbprint(), VM, "VM 42", "org", "user");
    }

    /** CONNECT over TLS 1.2, then the cleartext banner; returns the raw socket. */
    private static Socket connect(TestProxy p) throws IOException {
        Socket raw = p.connectPlain();
        SSLSocket outer = layer(raw, "TLSv1.2");
        send(outer, "CONNECT " + p.hostIp + ":902 HTTP/1.1\r\nHost: " + p.hostIp + ":902\r\n");
        // The banner comes from the raw stream, not from the outer TLS layer, which is dropped
        // after CONNECT.
        String banner = readLine(raw.getInputStream());
        assertTrue(banner, banner.startsWith("220 "));
        return raw;
    }

    /** A TLS client over the raw socket; never closed (no close_notify into the stream), kept in LAYERS. */
    private static SSLSocket layer(Socket raw, String protocol) throws IOException {
        // Passing false for autoClose means closing this layer would leave the raw socket open for
        // the next layer.
        SSLSocket s = (SSLSocket) TestProxy.trustAll().getSocketFactory().createSocket(raw,
                raw.getInetAddress().getHostAddress(), raw.getPort(), false);
        LAYERS.add(s);
        if (protocol != null) {
            s.setEnabledProtocols(new String[] { protocol });
        }
        // The explicit handshake makes TLS failures show here, before any line is sent.
        s.startHandshake();
        return s;
    }

    private static void send(Socket s, String line) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void sendInPieces(Socket s, String... pieces) throws Exception {
        for (String piece : pieces) {
            s.getOutputStream().write(piece.getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
            Thread.sleep(200);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // One byte at a time, so nothing past the line end is consumed; the following bytes may
        // belong to the next TLS layer on the same stream.
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                fail("closed after " + line);
            }
            line.write(b);
        }
        return line.toString("ISO-8859-1").replaceAll("\r$", "");
    }

    private static void echo(SSLSocket s, int size) throws IOException {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // 31 is odd, so the low byte of i*31 runs through all 256 values every 256 bytes (i=9
            // gives 279, stored as 23), and shifted or lost bytes break the comparison.
            data[i] = (byte) (i * 31);
        }
        s.getOutputStream().write(data);
        s.getOutputStream().flush();
        byte[] back = new byte[size];
        int n = 0;
        while (n < size) {
            // A read may return fewer bytes than asked, so the loop continues until size bytes
            // have arrived. A result of -1 means the relay closed early.
            int r = s.getInputStream().read(back, n, size - n);
            assertTrue("closed after " + n, r > 0);
            n += r;
        }
        assertArrayEquals(data, back);
    }
}
