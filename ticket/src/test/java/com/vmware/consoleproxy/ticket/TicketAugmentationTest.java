/*
 * Builds the ticket beans of a Spring context after pointing system properties at the proxy's key
 * store and a fresh random ticket key, then checks that the three augmentation beans round-trip a
 * ticket, that timed tickets are refused outside their validity window, that altered fields and
 * tickets bound to another certificate are refused, and that the factory picks an augmentation by
 * prefix. Every property the setup changes is recorded in saved first and put back after the
 * class, so other tests in the same JVM see the old values.
 */
package com.vmware.consoleproxy.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.consoleproxy.ticket.config.impl.ConsoleProxyTicketConfigurationService;
import com.vmware.consoleproxy.ticket.impl.EncryptionTicketBareAugmentation;
import com.vmware.consoleproxy.ticket.impl.SymmetricTicketEncryption;
import com.vmware.vcloud.common.crypto.IEncryption;
import com.vmware.vcloud.common.http.PublicEndpointsDescriptor;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;
import com.vmware.vcloud.common.ssl.SslHelper;

import java.io.File;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The ticket beans of META-INF/spring/ticketBeans.xml, keyed and bound to the proxy's key store.
 */
public class TicketAugmentationTest {

    private static final String PATH = "consoleproxy.keystore.path";
    private static final String ALIAS = "consoleproxy.keystore.alias";

    /**
     * Value each property had before set changed it; null means the property was unset.
     */
    private static final Map<String, String> saved = new HashMap<String, String>();
    private static ClassPathXmlApplicationContext context;
    private static ITicketAugmentation simple, bare, cst;
    private static CertificateThumbprint proxyThumbprint;

    /**
     * The ticket, names and org hold a slash, plus, spaces, punctuation and non-ASCII, and the
     * thumbprint mixes hex case, so the round trips cover encoding of these characters.
     */
    private final TicketDesc desc = new TicketDesc("real ticket/1+", "mgmt.example:443",
            new TicketPayload("vm-1", "VM one!", "org é", "user", new CertificateThumbprint(
                    "00112233445566778899AABBCCDDEEFF00112233445566778899aabbccddeeff"), "vc-1", "mks"));

    @BeforeClass
    public static void loadTicketBeans() throws Exception {
        // A new 32-byte key each run, so no ticket made with another key can parse here.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        set(PATH, repoFile("consoleproxy/src/main/resources/consoleproxy.p12"));
        set("consoleproxy.keystore.password", "changeit");
        set(ALIAS, "consoleproxy");
        set("consoleproxy.ticket.key", Base64.getEncoder().encodeToString(key));
        // The properties are all set before the context is created.
        context = new ClassPathXmlApplicationContext("META-INF/spring/ticketBeans.xml");
        simple = context.getBean("simpleTicketAugmentation", ITicketAugmentation.class);
        bare = context.getBean("bareTicketAugmentation", ITicketAugmentation.class);
        cst = context.getBean("ticketAugmentation", ITicketAugmentation.class);
        // Thumbprint of the first certificate in the console proxy endpoint chain; cst tickets
        // carry it in their --tp-…-- suffix.
        proxyThumbprint = new SslHelper().getThumbprint(context.getBean(PublicEndpointsDescriptor.class)
                .getConsoleProxyEndpointCertificateChain()[0]);
    }

    @AfterClass
    public static void close() {
        // context stays null if the setup failed before it was created.
        if (context != null) {
            context.close();
        }
        for (Map.Entry<String, String> e : saved.entrySet()) {
            // System.setProperty throws on a null value, so a property that was unset is cleared
            // instead.
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
    }

    @Test
    public void ticketAugmentedInEachFormatParsesBackEqual() throws Exception {
        String cstTicket = cst.augmentTicket(desc);
        assertTrue(cstTicket, cstTicket.startsWith("cst-")
                && cstTicket.endsWith("--tp-" + proxyThumbprint + "--"));
        assertTrue(bare.augmentTicket(desc).startsWith("TE-"));
        for (ITicketAugmentation augmentation : new ITicketAugmentation[] { simple, bare, cst }) {
            // Each bean must read back its own output; equality also needs the three fields below,
            // which equals skips.
            TicketDesc parsed = augmentation.parseAugmentedTicket(augmentation.augmentTicket(desc));
            assertEquals(desc, parsed);
            // equals ignores these three
            assertEquals(desc.getPayload().getDestHostThumbprint(), parsed.getPayload().getDestHostThumbprint());
            assertEquals("vc-1", parsed.getPayload().getVcId());
            assertEquals("mks", parsed.getPayload().getTicketType());
        }
    }

    @Test
    public void expiredAndFutureTicketsAreRefused() throws Exception {
        final long issued = 1700000000000L;
        // A one-element array so the clock lambda reads the time the test moves.
        final long[] now = { issued };
        SymmetricTicketEncryption encryption = new SymmetricTicketEncryption(
                context.getBean("ticketEncryptionCipher", IEncryption.class), new SecureRandom(),
                context.getBean(ConsoleProxyTicketConfigurationService.class), () -> now[0]);
        ITicketAugmentation te = new EncryptionTicketBareAugmentation(simple, encryption);
        String ticket = te.augmentTicket(desc);
        // window: 900 s validity plus 10 s clock error either way
        now[0] = issued + 909999;
        assertEquals(desc, te.parseAugmentedTicket(ticket));
        now[0] = issued + 910000;
        assertRefused(te, ticket, "Invalid ticket");
        now[0] = issued - 9999;
        assertEquals(desc, te.parseAugmentedTicket(ticket));
        now[0] = issued - 10000;
        assertRefused(te, ticket, "Invalid ticket");
    }

    @Test
    public void tamperedCipherOrHashIsRefused() throws Exception {
        String teTicket = bare.augmentTicket(desc); // TE-hash-cipher
        String cstTicket = cst.augmentTicket(desc); // cst-cipher-hash--tp-..
        // In TE tickets field 1 is the hash and field 2 the cipher; in cst tickets the order is
        // reversed, so in both formats an altered hash gives "Invalid ticket data" and an altered
        // cipher gives the tampered message.
        assertRefused(bare, tamper(teTicket, 1), "Invalid ticket data");
        assertRefused(bare, tamper(teTicket, 2), "Encrypted data was tampered with");
        assertRefused(cst, tamper(cstTicket, 2), "Invalid ticket data");
        assertRefused(cst, tamper(cstTicket, 1), "Encrypted data was tampered with");
    }

    @Test
    public void cstTicketBoundToAnotherCertificateIsRefused() throws Exception {
        String foreign;
        String proxyStore = System.getProperty(PATH);
        // With the host key store in place, the cst bean binds the ticket to the host certificate
        // rather than the proxy's.
        System.setProperty(PATH, repoFile("stubs/servers/src/main/resources/host.p12"));
        System.setProperty(ALIAS, "host");
        try {
            foreign = cst.augmentTicket(desc);
        } finally {
            // Restored in finally so the later tests, and the last check here, use the proxy key
            // store again.
            System.setProperty(PATH, proxyStore);
            System.setProperty(ALIAS, "consoleproxy");
        }
        assertTrue(!proxyThumbprint.equals(TicketAugmentationFactory.parseThumbprint(foreign)));
        assertRefused(cst, foreign, "Tampered ticket thumbprint");
        assertEquals(desc, cst.parseAugmentedTicket(cst.augmentTicket(desc)));
    }

    @Test
    public void factoryFindsAugmentationByPrefixAndThumbprint() throws Exception {
        TicketAugmentationFactory factory = context.getBean(TicketAugmentationFactory.class);
        String cstTicket = cst.augmentTicket(desc);
        String teTicket = bare.augmentTicket(desc);
        assertSame(cst, factory.getAugmentationByPrefix(TicketAugmentationFactory.parsePrefix(cstTicket)));
        assertSame(bare, factory.getAugmentationByPrefix(TicketAugmentationFactory.parsePrefix(teTicket)));
        // An empty prefix selects the simple augmentation; an unknown prefix gives null.
        assertSame(simple, factory.getAugmentationByPrefix(""));
        assertNull(factory.getAugmentationByPrefix("XX"));
        assertEquals(proxyThumbprint, TicketAugmentationFactory.parseThumbprint(cstTicket));
        assertNull(TicketAugmentationFactory.parseThumbprint(teTicket));
        // A thumbprint that is not hex parses to null instead of throwing.
        assertNull(TicketAugmentationFactory.parseThumbprint("cst-data-hash--tp-not hex--"));
    }

    private static void assertRefused(ITicketAugmentation augmentation, String ticket, String message) {
        try {
            augmentation.parseAugmentedTicket(ticket);
            // fail throws an AssertionError, which the catch below does not take, so an accepted
            // ticket fails the test.
            fail("accepted " + ticket);
        } catch (AugmentationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** Changes one character in the middle of the '-'-separated field. */
    private static String tamper(String ticket, int field) {
        // The limit -1 keeps trailing empty strings, so "x--tp-ab--" splits into x, "", tp, ab,
        // "", "" and joins back with its trailing dashes intact.
        String[] parts = ticket.split("-", -1);
        char[] chars = parts[field].toCharArray();
        int middle = chars.length / 2;
        // Any character other than '0' becomes '0' and '0' becomes '1', so the field always
        // changes; for a 5-character field index 2 is altered.
        chars[middle] = chars[middle] == '0' ? '1' : '0';
        parts[field] = new String(chars);
        return String.join("-", parts);
    }

    private static void set(String key, String value) {
        saved.put(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    /** A file of the repository; tests run in ticket or consoleproxy, both beside it. */
    private static String repoFile(String path) {
        // Looked up from the module directory first, then from the current directory.
        File file = new File("../" + path);
        if (!file.exists()) {
            file = new File(path);
        }
        return file.getAbsolutePath();
    }
}
