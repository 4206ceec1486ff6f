/*
 * Holds the raw-socket helpers that the HTTP tests share, and the login tests built on them.
 * soap() and cloneSession() build complete HTTP requests as strings, send() writes them in timed
 * pieces, and answer() reads back one framed response. With these, a test can check both what the
 * client gets and, through ManagementServerStandIn's received requests, what the proxy forwarded.
 * The tests cover the calls answered before login, the clone-ticket login followed by cookie reuse
 * on a new connection, and the two ways a login fails.
 */
package com.vmware.consoleproxy.async.impl.transfer.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.vmware.consoleproxy.testsupport.TestProxy;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;

import standin.CellStandIn;
import standin.ManagementServerStandIn;

/**
 * Over sockets: the pre-login calls answered by the proxy, the login by augmented clone ticket
 * replayed with the real ticket, the session resumed by the augmented cookie; and the login's error
 * paths (bad ticket, wrong server thumbprint).
 */
public class SoapLoginTest {

    private static final String VM = "vm-42";

    /**
     * Content-Length is body.length(), a count of chars. It equals the byte count that send()
     * writes only while every char fits ISO-8859-1, which keeps one byte per char.
     */
    static String soap(String call) {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + call
                + "</soapenv:Body></soapenv:Envelope>";
        // "Host: proxy\r\n" is the exact anchor that other helpers replace in order to add a
        // Cookie header, so its spelling must not change.
        return "POST /sdk HTTP/1.1\r\nHost: proxy\r\nContent-Type: text/xml\r\nContent-Length: " + body.length()
                + "\r\n\r\n" + body;
    }

    /**
     * The ticket is inserted without escaping, so it must not contain XML special characters.
     */
    static String cloneSession(String ticket) {
        return soap("<CloneSession xmlns=\"urn:vim25\"><_this type=\"SessionManager\">SessionManager</_this>"
                + "<cloneTicket>" + ticket + "</cloneTicket></CloneSession>");
    }

    /** Writes the parts as separate TLS records, pausing so the proxy reads them apart. */
    static void send(Socket s, String... parts) throws Exception {
        OutputStream out = s.getOutputStream();
        // Each part is written and flushed on its own, so a split chosen by a test reaches the
        // proxy as separate reads.
        for (String part : parts) {
            // ISO-8859-1 turns each char into exactly one byte, which keeps soap()'s
            // Content-Length exact.
            out.write(part.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread.sleep(40);
        }
    }

    /** One HTTP answer (head + body), null at the end of the stream. */
    static String answer(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time, so no byte past the blank line is consumed and the body is
        // left for the loop below.
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            // A stream that ends before a full head yields null, which is how a closed connection
            // shows up to callers.
            if (b < 0) {
                return null;
            }
            head.write(b);
        }
        // Every answer must carry Content-Length. An answer without it fails this assertion, with
        // the head as the message.
        Matcher m = Pattern.compile("Content-Length: *(\\d+)").matcher(head.toString("ISO-8859-1"));
        assertTrue(head.toString("ISO-8859-1"), m.find());
        byte[] body = new byte[Integer.parseInt(m.group(1))];
        // Reads repeatedly, each time filling from offset n, until all of the declared bytes are
        // in.
        for (int n = 0; n < body.length;) {
            n += Math.max(0, in.read(body, n, body.length - n));
        }
        // The head is decoded as ISO-8859-1 and the body as UTF-8. Content-Length counts bytes, so
        // it is applied before the body is decoded.
        return head.toString("ISO-8859-1") + new String(body, StandardCharsets.UTF_8);
    }

    @Test
    public void preLoginCallsAreAnsweredByTheProxy() throws Exception {
        // No ManagementServerStandIn is started here, so the version document and the
        // RetrieveServiceContent answer can only come from the proxy itself.
        try (TestProxy p = TestProxy.start(); Socket s = p.connect()) {
            send(s, "GET /sdk/vimServiceVersions.xml HTTP/1.1\r\nHost: proxy\r\n\r\n");
            String versions = answer(s);
            assertTrue(versions, versions.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(versions, versions.contains("<name>urn:vim25</name><version>5.1</version>"));
            send(s, soap("<RetrieveServiceContent xmlns=\"urn:vim25\"><_this type=\"ServiceInstance\">"
                    + "ServiceInstance</_this></RetrieveServiceContent>"));
            String content = answer(s);
            assertTrue(content, content.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(content, content.contains("<sessionManager type=\"SessionManager\">SessionManager<"));
        }
    }

    @Test
    public void loginByTicketThenSessionByCookie() throws Exception {
        try (TestProxy p = TestProxy.start();
                ManagementServerStandIn server = new ManagementServerStandIn(p.managementIp, 443, null)) {
            // real is the ticket the server accepts. The augmented ticket wraps it together with
            // the server's address, thumbprint and the VM's details.
            String real = server.issueLoginTicket(VM);
            String ticket = new CellStandIn().augment(real, p.managementIp, server.getThumbprint(), VM, "VM 42",
                    "org", "user");
            String cookie;
            try (Socket s = p.connect()) {
                // the clone-ticket login, split inside the blank line and inside the body
                String login = cloneSession(ticket);
                // head points two chars into the blank line. The first part therefore ends with
                // one CRLF, the second starts with the other and carries the first 30 body chars,
                // and the third holds the rest of the body.
                int head = login.indexOf("\r\n\r\n") + 2;
                send(s, login.substring(0, head), login.substring(head, head + 30), login.substring(head + 30));
                String answer = answer(s);
                assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
                Matcher m = Pattern.compile("Set-Cookie: vim_session=([^;\\s]+); Path=/").matcher(answer);
                assertTrue(answer, m.find());
                cookie = m.group(1);
                // The client receives an augmented cookie with the cst- prefix, not the server's
                // own cookie.
                assertTrue(cookie, cookie.startsWith("cst-"));
            }
            List<String> received = server.getReceivedRequests();
            // Exactly two requests were forwarded: first the version document, then the login. The
            // login carries the real ticket, and its Host is rewritten to the management address.
            assertEquals(2, received.size());
            assertTrue(received.get(0), received.get(0).startsWith("GET /sdk/vimServiceVersions.xml HTTP/1.1\r\n"));
            assertTrue(received.get(1), received.get(1).contains("<cloneTicket>" + real + "</cloneTicket>"));
            assertTrue(received.get(1), received.get(1).contains("\r\nHost:" + p.managementIp + "\r\n"));

            // a new connection with the augmented cookie reaches the server with the real one
            try (Socket s = p.connect()) {
                String call = soap("<SessionIsActive xmlns=\"urn:vim25\"><_this type=\"SessionManager\">"
                        + "SessionManager</_this></SessionIsActive>");
                // Another cookie comes before vim_session, so the proxy has to find the session
                // cookie inside a header with several cookies and keep the rest as it is.
                send(s, call.replace("Host: proxy\r\n", "Host: proxy\r\nCookie: a=b; vim_session=" + cookie + "\r\n"));
                String answer = answer(s);
                assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
                assertTrue(answer, answer.contains("<SessionIsActiveResponse"));
                // Index 3 holds the forwarded call. The two login-time requests come first, then
                // one more request that the new connection caused.
                String forwarded = server.getReceivedRequests().get(3);
                assertTrue(forwarded, forwarded.contains("\r\nCookie: a=b; vim_session="));
                // The augmented cookie must be gone, replaced by the real one.
                assertFalse(forwarded, forwarded.contains(cookie));

                // on the relay a chunked request, sent in pieces, is forwarded de-chunked
                String chunked = call.replace("Content-Length: ", "Cookie: vim_session=" + cookie
                        + "\r\nTransfer-Encoding: chunked\r\nX-Length: ");
                int body = chunked.indexOf("\r\n\r\n") + 4;
                String xml = chunked.substring(body);
                // The body is sent as two chunks: 20 chars (size line "14"), then the rest. The
                // parts split the first chunk's data at char 10, end one part right after the
                // second size line, and hold back the final CRLF after the 0 chunk.
                send(s, chunked.substring(0, body) + Integer.toHexString(20) + "\r\n" + xml.substring(0, 10),
                        xml.substring(10, 20) + "\r\n" + Integer.toHexString(xml.length() - 20) + "\r\n",
                        xml.substring(20) + "\r\n0\r\n", "\r\n");
                answer = answer(s);
                assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
                forwarded = server.getReceivedRequests().get(4);
                assertFalse(forwarded, forwarded.contains("chunked"));
                // The forwarded request has a Content-Length rebuilt from the joined body, and
                // that body follows the blank line unchanged.
                assertTrue(forwarded, forwarded.contains("Content-Length: " + xml.length() + "\r\n"));
                assertTrue(forwarded, forwarded.endsWith("\r\n\r\n" + xml));
            }
        }
    }

    @Test
    public void badTicketClosesTheConnectionWrongServerCertificateTheDestination() throws Exception {
        try (TestProxy p = TestProxy.start();
                ManagementServerStandIn server = new ManagementServerStandIn(p.managementIp, 443, null)) {
            try (Socket s = p.connect()) {
                // A ticket not produced by CellStandIn.augment. The proxy has to close the
                // connection without contacting the server.
                send(s, cloneSession("cst-AAAA-BBBB--tp-00--"));
                TestProxy.assertClosed(s);
            }
            // Augmented with a thumbprint other than server.getThumbprint(), so the destination's
            // certificate does not match the ticket.
            String ticket = new CellStandIn().augment(server.issueLoginTicket(VM), p.managementIp,
                    new CertificateThumbprint(new byte[20]), VM, "VM 42", "org", "user");
            try (Socket s = p.connect()) {
                // the destination is closed after its handshake, before the version probe; the client waits
                send(s, cloneSession(ticket));
                // The client connection stays open with no answer, so the 1.5 second read timeout
                // turns the wait into the expected SocketTimeoutException.
                s.setSoTimeout(1500);
                answer(s);
                fail("answered");
            } catch (SocketTimeoutException e) {
                // Nothing reached the server, not even the version document.
                assertTrue(server.getReceivedRequests().isEmpty());
            }
        }
    }
}
