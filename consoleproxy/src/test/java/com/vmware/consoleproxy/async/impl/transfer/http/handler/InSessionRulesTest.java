/*
 * Checks the in-session request and response handlers one at a time, without sockets, by handing
 * each an HttpContext built from a raw head and a SOAP body. Session provides a ProxyContext
 * already bound to one VM and one destination host, and records close() instead of acting on it.
 * run() invokes a handler and returns the body it leaves in the context, so a test can compare
 * rewritten XML directly or read the closed flag. check() places VimRequestSecurityValidator
 * behind VerifyMOHandler to show which requests it refuses, and with how many errors.
 */
package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.security.VimRequestSecurityValidator;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.consoleproxy.ticket.TicketPayload;

/**
 * The in-session rules checked directly on the in-session handlers and the validator (what a socket run adds
 * nothing to): the validator's rules as VerifyMOHandler feeds it, the old-server translation, the
 * ticket rewrite without a host element, the WaitForUpdates and ReconfigVM rules.
 */
public class InSessionRulesTest {

    private static final String VM = "vm-7";
    private static final String REQUEST = "POST /sdk HTTP/1.1\r\nHost: x\r\n\r\n";
    /**
     * A response head. check() with it returns null even for a call on another VM, so
     * VerifyMOHandler looks for VIM calls only in requests.
     */
    private static final String ANSWER = "HTTP/1.1 200 OK\r\n\r\n";

    /** A session context recording close(). */
    static class Session extends ProxyContext {
        /**
         * Set by close(). Tests read it to see whether a handler ended the session.
         */
        boolean closed;

        Session() {
            super(null, null);
            // The payload binds the session to VM. The destination host is the value the
            // ticket-rewrite test expects when an answer names no host.
            setTicketPayload(new TicketPayload(VM, "name", "org", "user", null, null));
            setDestinationHostName("10.9.8.7");
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    static String soap(String inner) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + inner
                + "</soapenv:Body></soapenv:Envelope>";
    }

    /**
     * A null thisType leaves out _this entirely, giving a call with no target object.
     */
    static String call(String op, String thisType, String thisValue, String args) {
        return soap("<" + op + " xmlns=\"urn:vim25\">"
                + (thisType == null ? "" : "<_this type=\"" + thisType + "\">" + thisValue + "</_this>")
                + args + "</" + op + ">");
    }

    static HttpContext http(String head, String body) {
        return new HttpContext(head, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every handler used here must return true. The body is read back afterwards, so any rewrite
     * shows up in place.
     */
    static String run(IRequestHandler handler, HttpContext ctx) {
        assertTrue(handler.handleRequest(ctx, null, 0));
        return new String(ctx.getHttpBody(), StandardCharsets.UTF_8);
    }

    /** Validator via VerifyMOHandler: returns the errors, null if VerifyMOHandler saw no VIM call. */
    static List<String> check(String head, String body) {
        // Each check builds a fresh Session and a fresh validator, so no state carries over from
        // one call to the next.
        Session session = new Session();
        List<List<String>> seen = new ArrayList<>();
        VimRequestSecurityValidator validator = new VimRequestSecurityValidator();
        // VerifyMOHandler calls this lambda with each VIM call it finds. The lambda asserts that
        // validateRequest's result agrees with an empty error list, then stores the errors.
        run(new VerifyMOHandler(req -> {
            List<String> errs = new ArrayList<>();
            boolean valid = validator.validateRequest(session, req, errs);
            assertEquals(valid, errs.isEmpty());
            seen.add(errs);
        }), http(head, body));
        // Returns only the errors from the first call found, or null when the lambda never ran.
        return seen.isEmpty() ? null : seen.get(0);
    }

    @Test
    public void validatorLetsTheSessionActOnlyOnItsVm() {
        // The same VirtualMachine reference, built once for the session's own VM and once for
        // another VM, to pass as a CreateFilter argument.
        String own = "<obj type=\"VirtualMachine\">" + VM + "</obj>";
        String other = "<obj type=\"VirtualMachine\">vm-8</obj>";
        // passes: allow-listed session/collector/service-instance calls, any call on the own VM
        assertEquals(0, check(REQUEST, call("CloneSession", "SessionManager", "SM", "<cloneTicket>t</cloneTicket>")).size());
        assertEquals(0, check(REQUEST, call("CreateFilter", "PropertyCollector", "pc", "<spec>" + own + "</spec>")).size());
        assertEquals(0, check(REQUEST, call("PowerOffVM_Task", "VirtualMachine", VM, "")).size());
        // refused: another VM as target or as argument, a non-listed call, no target
        assertEquals(1, check(REQUEST, call("AcquireMksTicket", "VirtualMachine", "vm-8", "")).size());
        assertEquals(1, check(REQUEST, call("CreateFilter", "PropertyCollector", "pc", "<spec>" + other + "</spec>")).size());
        assertEquals(1, check(REQUEST, call("TerminateSession", "SessionManager", "SM", "")).size());
        assertEquals(1, check(REQUEST, call("Destroy_Task", "Folder", "group-d1", "")).size());
        assertEquals(1, check(REQUEST, call("CurrentTime", null, null, "")).size());
        // no VIM call: a GET without body, an answer naming another VM
        assertNull(check("GET /sdk/vimServiceVersions.xml HTTP/1.1\r\n\r\n", ""));
        assertNull(check(ANSWER, call("PowerOffVM_Task", "VirtualMachine", "vm-8", "")));
    }

    @Test
    public void acquireTicketIsTranslatedForOldServersOnly() {
        Session session = new Session();
        String request = call("AcquireTicket", "VirtualMachine", VM, "<ticketType>mks</ticketType>");
        // new or unknown server, or another ticket type: untouched
        session.setVimKLNextVersion(true);
        assertEquals(request, run(new TranslateAcquireTicketHandler(session), http(REQUEST, request)));
        session.setVimKLNextVersion(false);
        // On an older server only ticketType mks is translated. A device ticket passes through and
        // no translation is marked pending.
        String device = call("AcquireTicket", "VirtualMachine", VM, "<ticketType>device</ticketType>");
        assertEquals(device, run(new TranslateAcquireTicketHandler(session), http(REQUEST, device)));
        assertFalse(session.isTicketTranslationPending());

        // The translation renames the call to AcquireMksTicket, drops the ticketType argument, and
        // marks the session so that the next answer is renamed back.
        String sent = run(new TranslateAcquireTicketHandler(session), http(REQUEST, request));
        assertTrue(sent, sent.contains("<AcquireMksTicket xmlns=\"urn:vim25\"><_this type=\"VirtualMachine\">"
                + VM + "</_this></AcquireMksTicket>"));
        assertTrue(session.isTicketTranslationPending());

        String answer = soap("<AcquireMksTicketResponse xmlns=\"urn:vim25\"><returnval xsi:type=\"VirtualMachineMksTicket\">"
                + "<ticket>t</ticket></returnval></AcquireMksTicketResponse>");
        // The response side renames both the element and the returnval type, then clears the
        // pending flag. That flag is what links one answer to the translated request.
        String back = run(new TranslateAcquireTicketResponseHandler(session), http(ANSWER, answer));
        assertTrue(back, back.contains("<AcquireTicketResponse xmlns=\"urn:vim25\"><returnval xsi:type=\"VirtualMachineTicket\">"));
        assertFalse(session.isTicketTranslationPending());
        // the next answer is not renamed
        assertEquals(answer, run(new TranslateAcquireTicketResponseHandler(session), http(ANSWER, answer)));
    }

    @Test
    public void ticketWithoutHostNamesTheDestinationAndGetsTheNewHost() {
        Session session = new Session();
        List<TicketDesc> seen = new ArrayList<>();
        // This answer has no host element, only ticket, port and sslThumbprint.
        String answer = soap("<AcquireMksTicketResponse xmlns=\"urn:vim25\"><returnval><ticket>real</ticket>"
                + "<port>902</port><sslThumbprint>AB:CD</sslThumbprint></returnval></AcquireMksTicketResponse>");
        // The augmentation lambda records the TicketDesc it receives and returns a fixed augmented
        // ticket and host.
        String out = run(new AcquireMKSTicketHandler(desc -> {
            seen.add(desc);
            return new TicketDesc("cst-new", "proxy.example", desc.getPayload());
        }, session), http(ANSWER, answer));
        // The missing host is filled in from the session's destination host. The payload is the
        // session's own, with the answer's sslThumbprint set as the destination thumbprint.
        assertEquals("10.9.8.7", seen.get(0).getHost());
        assertEquals("real", seen.get(0).getTicket());
        assertEquals(session.getTicketPayload(), seen.get(0).getPayload());
        assertEquals("AB:CD", seen.get(0).getPayload().getDestHostThumbprint().toString());
        // The new host element is inserted between the ticket and the port.
        assertTrue(out, out.contains("<ticket>cst-new</ticket><host>proxy.example</host><port>902</port>"));
        // AcquireTicketHandler does not take the other answer
        assertEquals(answer, run(new AcquireTicketHandler(desc -> null, session), http(ANSWER, answer)));
    }

    @Test
    public void waitForUpdatesLosesOtherVirtualMachines() {
        Session session = new Session();
        // An objectSet that modifies one VirtualMachine. Its %s is filled with either the
        // session's VM or another VM.
        String update = "<objectSet><kind>modify</kind><obj type=\"VirtualMachine\">%s</obj></objectSet>";
        String answer = soap("<WaitForUpdatesExResponse xmlns=\"urn:vim25\"><returnval><version>2</version><filterSet>"
                + "<filter type=\"PropertyFilter\">f</filter>" + String.format(update, VM) + String.format(update, "vm-8")
                + "<objectSet><kind>enter</kind><obj type=\"Folder\">group-v3</obj></objectSet>"
                + "<missingSet><obj type=\"VirtualMachine\">vm-9</obj></missingSet>"
                + "</filterSet></returnval></WaitForUpdatesExResponse>");
        // The vm-8 objectSet and the vm-9 missingSet entry must be removed, while the Folder
        // objectSet stays and now directly follows the session VM's entry.
        String out = run(new SanitizeWaitForUpdatesResponseHandler(session), http(ANSWER, answer));
        assertTrue(out, out.contains(String.format(update, VM) + "<objectSet><kind>enter</kind>"));
        assertFalse(out, out.contains("vm-8") || out.contains("vm-9"));
    }

    @Test
    public void reconfigureMayOnlyEditDevices() {
        // A deviceChange with operation edit, the one kind of change under test that keeps the
        // session open.
        String edit = "<deviceChange><operation>edit</operation><device xsi:type=\"VirtualCdrom\"><key>3000</key>"
                + "</device></deviceChange>";
        Session session = new Session();
        // A changeVersion next to an edit still passes.
        run(new VMConfigHandler(session), http(REQUEST, call("ReconfigVM_Task", "VirtualMachine", VM,
                "<spec><changeVersion>1</changeVersion>" + edit + "</spec>")));
        assertFalse(session.closed);
        // The same device change with operation add closes the session.
        run(new VMConfigHandler(session), http(REQUEST, call("ReconfigVM_Task", "VirtualMachine", VM,
                "<spec>" + edit.replace("edit", "add") + "</spec>")));
        assertTrue(session.closed);
        // A fresh Session is needed because closed stays true once it is set.
        session = new Session();
        // A spec with no deviceChange that only sets memory also closes the session.
        run(new VMConfigHandler(session), http(REQUEST, call("ReconfigVM_Task", "VirtualMachine", VM,
                "<spec><memoryMB>65536</memoryMB></spec>")));
        assertTrue(session.closed);
    }
}
