/*
 * Drives a running TestProxy over real sockets, after a clone-ticket login, and checks what it
 * does with later calls in the same session. Each test starts the proxy and a
 * ManagementServerStandIn and opens a session with login(). It then sends SOAP calls built by
 * call() and reads replies with the helpers imported from SoapLoginTest. The server's list of
 * received requests shows which calls the proxy forwarded and how it rewrote them, and a closed
 * client socket shows a refused call.
 */
package com.vmware.consoleproxy.async.impl.transfer.http;

import static com.vmware.consoleproxy.async.impl.transfer.http.SoapLoginTest.answer;
import static com.vmware.consoleproxy.async.impl.transfer.http.SoapLoginTest.cloneSession;
import static com.vmware.consoleproxy.async.impl.transfer.http.SoapLoginTest.send;
import static com.vmware.consoleproxy.async.impl.transfer.http.SoapLoginTest.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.vmware.consoleproxy.testsupport.TestProxy;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;

import standin.CellStandIn;
import standin.HostStandIn;
import standin.ManagementServerStandIn;

/**
 * In-session rules over sockets, in a session opened by the clone-ticket login: the policing (a cookie of another
 * ticket, a call on another VM: the session is closed and the call never reaches the server) and the
 * rewriting (console tickets augmented and naming the proxy, AcquireTicket translated for an old
 * server, other VMs dropped from WaitForUpdates answers).
 */
public class InSessionTest {

    /**
     * The VM that every login ticket in these tests names, so it is the only VM the session may
     * act on.
     */
    private static final String VM = "vm-5";
    /**
     * A second VM that the session must neither reach nor see in answers.
     */
    private static final String OTHER_VM = "vm-6";

    /**
     * Builds a SOAP call whose _this element names the managed object it acts on. It then adds a
     * Cookie header right after the Host line, because soap() writes no cookie. The cookie goes in
     * verbatim, so a cookie from another ticket reaches the proxy unchanged.
     */
    static String call(String cookie, String op, String thisType, String thisValue, String args) {
        return soap("<" + op + " xmlns=\"urn:vim25\"><_this type=\"" + thisType + "\">" + thisValue + "</_this>"
                + args + "</" + op + ">")
                .replace("Host: proxy\r\n", "Host: proxy\r\nCookie: vim_session=" + cookie + "\r\n");
    }

    /** Clone-ticket login on s, returns the augmented session cookie. */
    static String login(Socket s, TestProxy p, ManagementServerStandIn server) throws Exception {
        // The inner ticket is one the server really issued for VM. It is augmented with the
        // proxy's management address and the server's thumbprint, so the proxy can replay the
        // login to that server.
        send(s, cloneSession(new CellStandIn().augment(server.issueLoginTicket(VM), p.managementIp,
                server.getThumbprint(), VM, "VM 5", "org", "user")));
        // The captured value stops at the first semicolon or whitespace, which keeps attributes
        // such as Path out of the cookie.
        Matcher m = Pattern.compile("vim_session=([^;\\s]+)").matcher(answer(s));
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Returns the newest request the server received. It must only be called after at least one
     * request arrived, because on an empty list get(-1) throws.
     */
    static String last(ManagementServerStandIn server) {
        List<String> received = server.getReceivedRequests();
        return received.get(received.size() - 1);
    }

    @Test
    public void cookieOfAnotherTicketOrCallOnAnotherVmClosesTheSession() throws Exception {
        try (TestProxy p = TestProxy.start();
                ManagementServerStandIn server = new ManagementServerStandIn(p.managementIp, 443, null)) {
            // An augmented ticket for OTHER_VM whose inner value was never returned by
            // issueLoginTicket. It is used as a cookie inside a session that was opened for VM.
            String foreign = new CellStandIn().augment("0123", p.managementIp, server.getThumbprint(), OTHER_VM,
                    "VM 6", "org", "user");
            try (Socket s = p.connect()) {
                String cookie = login(s, p, server);
                send(s, call(cookie, "SessionIsActive", "SessionManager", "SessionManager", ""));
                assertTrue(answer(s).startsWith("HTTP/1.1 200 OK"));
                // The same connection now sends the foreign cookie, so the proxy has to close the
                // session instead of forwarding the call.
                send(s, call(foreign, "SessionIsActive", "SessionManager", "SessionManager", ""));
                TestProxy.assertClosed(s);
            }
            // The count is taken after the first connection, so the assertion below measures only
            // what the second connection caused.
            int received = server.getReceivedRequests().size();
            try (Socket s = p.connect()) {
                String cookie = login(s, p, server);
                send(s, call(cookie, "PowerOffVM_Task", "VirtualMachine", OTHER_VM, ""));
                TestProxy.assertClosed(s);
            }
            // version document and login only
            assertEquals(received + 2, server.getReceivedRequests().size());
            // The newest request is still the login, which shows the PowerOffVM_Task on OTHER_VM
            // never reached the server.
            assertFalse(last(server).contains(OTHER_VM));
        }
    }

    @Test
    public void consoleTicketsAreAugmentedAndTranslatedForOldServers() throws Exception {
        try (TestProxy p = TestProxy.start();
                HostStandIn host = new HostStandIn(p.hostIp, 902);
                ManagementServerStandIn server = new ManagementServerStandIn(p.managementIp, 443, host);
                ClassPathXmlApplicationContext tickets =
                        new ClassPathXmlApplicationContext("META-INF/spring/ticketBeans.xml")) {
            // The server's console tickets name p.hostIp:902. The pattern below expects p.proxyIp
            // instead, so the proxy must swap in its own address.
            server.setConsoleHost(p.hostIp, 902);
            server.issueLoginTicket(OTHER_VM);
            // Parses the augmented console tickets that the proxy returns to the client.
            ITicketAugmentation augmentation = tickets.getBean("ticketAugmentation", ITicketAugmentation.class);
            // Matches the rewritten ticket element: an augmented cst- value, any cfgFile, the
            // proxy's address as host, and port 902 kept.
            Pattern ticket = Pattern.compile("<ticket>(cst-[^<]+)</ticket><cfgFile>[^<]*</cfgFile><host>"
                    + Pattern.quote(p.proxyIp) + "</host><port>902</port>");
            String mks = "<ticketType>mks</ticketType>";
            // With version 5.1, both operations go to the server as sent. With 4.0, only
            // AcquireTicket is tried, and the proxy must turn it into AcquireMksTicket.
            for (String version : new String[] { "5.1", "4.0" }) {
                server.setVersion(version);
                try (Socket s = p.connect()) {
                    String cookie = login(s, p, server);
                    for (String op : version.equals("4.0") ? new String[] { "AcquireTicket" }
                            : new String[] { "AcquireMksTicket", "AcquireTicket" }) {
                        // Only AcquireTicket takes an argument, ticketType mks, which is the case
                        // the proxy translates.
                        send(s, call(cookie, op, "VirtualMachine", VM, op.equals("AcquireTicket") ? mks : ""));
                        String answer = answer(s);
                        assertTrue(answer, answer.contains("<" + op + "Response xmlns=\"urn:vim25\">"));
                        Matcher m = ticket.matcher(answer);
                        assertTrue(answer, m.find());
                        // Decoding must give back the host's real ticket for VM, the host's
                        // address, and a payload carrying VM and the host's thumbprint.
                        TicketDesc desc = augmentation.parseAugmentedTicket(m.group(1));
                        assertEquals(VM, host.vmOf(desc.getTicket()));
                        assertEquals(p.hostIp, desc.getHost());
                        assertEquals(VM, desc.getPayload().getVmId());
                        assertEquals(host.getThumbprint(), desc.getPayload().getDestHostThumbprint());
                    }
                    String sent = last(server);
                    // Only on 4.0 is the last forwarded call an AcquireMksTicket without the
                    // ticketType element. On 5.1 the last forwarded call is the untouched
                    // AcquireTicket, so the expression is false.
                    assertEquals(version.equals("4.0"), sent.contains("<AcquireMksTicket ") && !sent.contains(mks));

                    // The update filter is checked on 5.1 only.
                    if (version.equals("5.1")) {
                        send(s, call(cookie, "WaitForUpdatesEx", "PropertyCollector", "propertyCollector", ""));
                        String updates = answer(s);
                        assertTrue(updates, updates.contains("<obj type=\"VirtualMachine\">" + VM + "</obj>"));
                        assertFalse(updates, updates.contains(OTHER_VM));
                    }
                }
            }
        }
    }
}
