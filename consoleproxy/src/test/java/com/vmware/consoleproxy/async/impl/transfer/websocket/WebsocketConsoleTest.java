/*
 * Drives the proxy end to end as a browser would: a TLS client sends a websocket upgrade whose
 * path is "port;ticket", then frames the console exchange and random data in the chosen
 * subprotocol, while the host object records the lines the proxy sends it. The nested Client owns
 * one socket and does all framing, and its calls must come in order: upgrade first, because it
 * sets the read timeouts, then consoleHandshake, then send and receive pairs. Refused upgrades go
 * through assertNoAnswer, where a read timeout or a non-101 head passes but a closed connection
 * fails the test.
 */
package com.vmware.consoleproxy.async.impl.transfer.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import com.vmware.consoleproxy.testsupport.TestProxy;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;

import standin.CellStandIn;
import standin.HostStandIn;

/**
 * A browser console reaches the host's console over a websocket upgrade of the HTTPS port.
 */
public class WebsocketConsoleTest {

    /** RFC 6455 sample key and the accept value it must give. */
    private static final String KEY = "dGhlIHNhbXBsZSBub25jZQ==";
    private static final String ACCEPT = "s3pPLMBiTxaQ9kYGzzhZRbK+xOo=";
    private static final String VM = "vm-7";
    private static final int CONSOLE_PORT = 902;

    /**
     * From the program's start: upgrade, the handshake the proxy plays, authd exchange, relay in frames, in
     * each subprotocol; of several offered, the first declared (binary) is taken. In the base64 run every frame
     * reaches the proxy in two reads.
     */
    @Test
    public void browserConsoleRelaysFramesInEachSubprotocol() throws Exception {
        try (TestProxy p = TestProxy.start(); HostStandIn host = new HostStandIn(p.hostIp, CONSOLE_PORT)) {
            String[][] offers = { { "uint8utf8, base64 , binary", "binary" }, { "base64", "base64", "split" },
                    { "uint8utf8", "uint8utf8" } };
            for (String[] offer : offers) {
                String protocol = offer[1];
                try (Socket s = p.connect()) {
                    Client c = new Client(s, offer[0], protocol);
                    // Only the base64 offer has a third element, so only that run sends each frame
                    // in two writes.
                    c._split = offer.length > 2;
                    // The path is "902;" followed by the ticket.
                    String head = c.upgrade(CONSOLE_PORT + ";" + ticket(p, host, host.getThumbprint()), "13");
                    assertTrue(head, head.startsWith("HTTP/1.1 101 "));
                    assertTrue(head, head.contains("Sec-WebSocket-Accept: " + ACCEPT + "\r\n"));
                    assertTrue(head, head.contains("Sec-WebSocket-Protocol: " + protocol + "\r\n"));
                    byte[] serverInit = c.consoleHandshake();
                    // ServerInit: width, height, pixel format (16), name length, name
                    assertTrue(serverInit.length >= 24);
                    // The name starts at offset 24: 2 bytes width, 2 height, 16 pixel format and 4
                    // name length.
                    assertEquals(VM, new String(serverInit, 24, serverInit.length - 24, StandardCharsets.UTF_8));

                    // 5 fits the 7-bit length, while 126 and above force the 16-bit length in
                    // binary. Base64 grows 2000 bytes to 2668, and uint8utf8 can double bytes of
                    // 0x80 and up, so all lengths stay below 65536.
                    for (int size : new int[] { 5, 126, 300, 2000 }) {
                        byte[] data = new byte[size];
                        ThreadLocalRandom.current().nextBytes(data);
                        c.send(data);
                        // receive gathers whole frames, so the test passes however the proxy
                        // splits the data into frames.
                        assertArrayEquals(protocol + " " + size, data, c.receive(size));
                    }
                }
                // The host keeps its lines across offers, so only the last two belong to this run.
                List<String> lines = host.getReceivedLines();
                assertEquals("CONNECT_ARGV %5Bdatastore1%5D%20vm-7%2Fvm-7.vmx mks", lines.get(lines.size() - 1));
                assertTrue(lines.toString(), lines.get(lines.size() - 2).matches("THUMBPRINT [0-9A-Za-z+/]{16}"));
            }
        }
    }

    /** A whitelisted port, a known ticket, version 13 and header lines with a colon are required: otherwise no answer,
     * connection kept. */
    @Test
    public void refusedUpgradesGetNoAnswer() throws Exception {
        try (TestProxy p = TestProxy.start(); HostStandIn host = new HostStandIn(p.hostIp, CONSOLE_PORT)) {
            String ticket = ticket(p, host, host.getThumbprint());
            // Each case is one upgrade on a fresh connection, and each must leave the host
            // untouched.
            String[][] cases = { { "903;" + ticket, "13" }, // port outside the whitelist
                    { CONSOLE_PORT + ";cst-" + (ticket.charAt(4) == 'A' ? 'B' : 'A') + ticket.substring(5), "13" }, // bad ticket
                    { CONSOLE_PORT + ";" + ticket, "8" }, // version
                    { CONSOLE_PORT + ";" + ticket + " HTTP/1.1\r\nNoColon", "13" } }; // header line without a colon
            for (String[] req : cases) {
                try (Socket s = p.connect()) {
                    Client c = new Client(s, "binary", "binary");
                    assertNoAnswer(c, req);
                }
            }
            assertTrue(host.getReceivedLines().toString(), host.getReceivedLines().isEmpty());
        }
    }

    /** With websockets disabled the upgrade is an ordinary request: no switch, no host connection. */
    @Test
    public void disabledWebsocketsDoNotUpgrade() throws Exception {
        // The property has to be set before start, because start creates the server.
        try (TestProxy p = TestProxy.start("consoleproxy.websockets.enabled", "false");
                HostStandIn host = new HostStandIn(p.hostIp, CONSOLE_PORT); Socket s = p.connect()) {
            assertNoAnswer(new Client(s, "binary", "binary"), new String[] { CONSOLE_PORT + ";" + ticket(p, host, host.getThumbprint()), "13" });
            assertTrue(host.getReceivedLines().toString(), host.getReceivedLines().isEmpty());
        }
    }

    /** A host answering THUMBPRINT with another thumbprint gets no CONNECT_ARGV; the console never starts. */
    @Test
    public void wrongThumbprintAnswerStopsTheConsole() throws Exception {
        try (TestProxy p = TestProxy.start(); HostStandIn host = new HostStandIn(p.hostIp, CONSOLE_PORT);
                Socket s = p.connect()) {
            host.setThumbprintAnswer(new CertificateThumbprint(new byte[20]));
            Client c = new Client(s, "binary", "binary");
            assertTrue(c.upgrade(CONSOLE_PORT + ";" + ticket(p, host, host.getThumbprint()), "13").startsWith("HTTP/1.1 101 "));
            // upgrade left a 3 s read timeout, so a proxy that stays silent raises
            // SocketTimeoutException and a proxy that closes raises EOFException.
            try {
                c.consoleHandshake();
                fail("ServerInit relayed after a wrong thumbprint answer");
            } catch (SocketTimeoutException | EOFException expected) {
            }
            List<String> lines = host.getReceivedLines();
            // THUMBPRINT as the host's last line shows that CONNECT_ARGV never followed.
            assertTrue(lines.toString(), lines.get(lines.size() - 1).startsWith("THUMBPRINT "));
        }
    }

    private static String ticket(TestProxy p, HostStandIn host, CertificateThumbprint thumbprint) {
        return new CellStandIn().augment(host.issueConsoleTicket(VM), p.hostIp, thumbprint, VM, "vm 7", "org", "user");
    }

    /**
     * An EOFException from a closed connection is not caught, so "connection kept" is enforced
     * here as well.
     */
    private static void assertNoAnswer(Client c, String[] req) throws IOException {
        try {
            String head = c.upgrade(req[0], req[1]);
            assertFalse(head, head.startsWith("HTTP/1.1 101 "));
        } catch (SocketTimeoutException expected) {
            // no answer, connection still open
        }
    }

    /** Browser-side websocket client: one masked frame per send. */
    private static final class Client {
        private final Socket _socket;
        private final DataInputStream _in;
        private final OutputStream _out;
        private final String _offer;
        private final String _protocol;
        /** Each frame is sent in two TLS records, 100 ms apart. */
        private boolean _split;

        Client(Socket socket, String offer, String protocol) throws IOException {
            _socket = socket;
            _in = new DataInputStream(socket.getInputStream());
            _out = socket.getOutputStream();
            _offer = offer;
            _protocol = protocol;
        }

        /** Sends the upgrade request, returns the answer head (or throws SocketTimeoutException). */
        String upgrade(String path, String version) throws IOException {
            // 2 s bounds the wait for the answer head; later frame reads get 3 s.
            _socket.setSoTimeout(2000);
            // The lower-case header names and the "WebSocket" value check that the proxy matches
            // them regardless of case.
            String req = "GET /" + path + " HTTP/1.1\r\nHost: console\r\nupgrade: WebSocket\r\nConnection: Upgrade\r\n"
                    + "sec-websocket-key: " + KEY + "\r\nSec-WebSocket-Version: " + version
                    + "\r\nSec-WebSocket-Protocol: " + _offer + "\r\n\r\n";
            _out.write(req.getBytes(StandardCharsets.US_ASCII));
            _out.flush();
            StringBuilder head = new StringBuilder();
            // Reads byte by byte so nothing after the blank line is consumed; a closed stream ends
            // the loop with EOFException.
            while (!head.toString().endsWith("\r\n\r\n")) {
                head.append((char) _in.readUnsignedByte());
            }
            _socket.setSoTimeout(3000);
            return head.toString();
        }

        /** Plays the browser's side of what the proxy serves, returns the host's ServerInit (24 bytes, name). */
        byte[] consoleHandshake() throws IOException {
            // The proxy first asks for the VM path; then come the RFB 3.8 version exchange, the
            // security types {count 1, type None}, the client's choice, a SecurityResult of four
            // zero bytes meaning OK, and ClientInit.
            assertEquals("connect info vmx\n", text(receiveFrame()));
            send((HostStandIn.vmxPath(VM) + "\n").getBytes(StandardCharsets.US_ASCII));
            assertEquals("RFB 003.008\n", text(receiveFrame()));
            send("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
            assertArrayEquals(new byte[] { 1, 1 }, receiveFrame());
            send(new byte[] { 1 });
            assertArrayEquals(new byte[4], receiveFrame());
            send(new byte[] { 1 }); // ClientInit, shared
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] b = new byte[0];
            // The length check runs first, so the name length at offset 20 is read only once 24
            // bytes are there. For "vm-7" the length is 4, and the loop stops at 28 bytes,
            // whatever the frame split.
            while (b.length < 24 || b.length < 24 + ByteBuffer.wrap(b, 20, 4).getInt()) {
                all.write(receiveFrame());
                b = all.toByteArray();
            }
            return b;
        }

        void send(byte[] data) throws IOException {
            byte[] payload = data;
            // base64 sends ASCII text. uint8utf8 maps each byte to the char 0 to 255 and encodes
            // that as UTF-8, so 0xE9 goes out as C3 A9.
            if (_protocol.equals("base64")) {
                payload = Base64.getEncoder().encode(data);
            } else if (_protocol.equals("uint8utf8")) {
                payload = new String(data, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.UTF_8);
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // 0x82 is a final binary frame and 0x81 a final text frame; the text subprotocols use
            // text frames.
            frame.write(_protocol.equals("binary") ? 0x82 : 0x81);
            if (payload.length < 126) {
                // 0x80 is the mask bit, which client frames must carry.
                frame.write(0x80 | payload.length);
            } else {
                frame.write(0x80 | 126);
                // write(int) keeps the low 8 bits, so these two writes give the big-endian 16-bit
                // length; a payload of 65536 or more would not fit.
                frame.write(payload.length >> 8);
                frame.write(payload.length);
            }
            byte[] mask = new byte[4];
            ThreadLocalRandom.current().nextBytes(mask);
            frame.write(mask);
            for (int i = 0; i < payload.length; i++) {
                // Byte i is XORed with mask byte i % 4; the proxy applies the same XOR to unmask.
                frame.write(payload[i] ^ mask[i % 4]);
            }
            byte[] bytes = frame.toByteArray();
            // The first write is the opcode, the length byte and one more header byte, so the
            // proxy has to join one frame from two reads.
            int first = _split ? 3 : bytes.length;
            _out.write(bytes, 0, first);
            _out.flush();
            if (_split) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                _out.write(bytes, first, bytes.length - first);
                _out.flush();
            }
        }

        /** Collects the data of whole frames until exactly size bytes arrived. */
        byte[] receive(int size) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while (data.size() < size) {
                data.write(receiveFrame());
            }
            // A frame that goes past size fails here instead of being cut.
            assertEquals(size, data.size());
            return data.toByteArray();
        }

        /** One unmasked server frame of the protocol's opcode, decoded. */
        byte[] receiveFrame() throws IOException {
            assertEquals("opcode", _protocol.equals("binary") ? 0x82 : 0x81, _in.readUnsignedByte());
            int length = _in.readUnsignedByte();
            // Server frames must be unmasked (bit 0x80 clear) and must not use the 64-bit length
            // 127.
            assertTrue("unmasked, 16-bit length at most", length <= 126);
            if (length == 126) {
                length = _in.readUnsignedShort();
            }
            byte[] payload = new byte[length];
            _in.readFully(payload);
            if (_protocol.equals("base64")) {
                return Base64.getDecoder().decode(payload);
            } else if (_protocol.equals("uint8utf8")) {
                // Reverses the uint8utf8 mapping in send: UTF-8 back to chars 0 to 255, one byte
                // each.
                return new String(payload, StandardCharsets.UTF_8).getBytes(StandardCharsets.ISO_8859_1);
            }
            return payload;
        }

        private static String text(byte[] data) {
            return new String(data, StandardCharsets.US_ASCII);
        }
    }
}
