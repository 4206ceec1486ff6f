/*
 * Checks the server's life cycle through TestProxy: the TLS listener presents the certificate
 * under the alias "consoleproxy" in the PKCS12 store on the class path, a second start on the same
 * address fails with a BindException at the root of its cause chain, and after stop the address
 * refuses connections within 3 seconds. The finally block closes the proxy, which calls stop again
 * and clears the system properties that start set.
 */
package com.vmware.consoleproxy.async.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

import com.vmware.consoleproxy.testsupport.TestProxy;

public class ProxyServerImplTest {

    /**
     * The context starts the listener with the key store's certificate; a busy port fails; stop releases the
     * address.
     */
    @Test
    public void startsListensAndStops() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/consoleproxy.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        TestProxy proxy = TestProxy.start();
        try {
            try (SSLSocket s = proxy.connect()) {
                assertEquals(ks.getCertificate("consoleproxy"), s.getSession().getPeerCertificates()[0]);
            }
            try {
                // Reads the same system properties as the running proxy, so it tries to bind the
                // same address and port.
                ProxyServerImpl.createProxyServer();
                fail("second start on a busy port");
            } catch (RuntimeException e) {
                Throwable t = e;
                // The BindException may be wrapped several times, so the test walks the causes to
                // the root.
                while (t.getCause() != null) {
                    t = t.getCause();
                }
                assertTrue(t.toString(), t instanceof BindException);
            }
            proxy.server().stop();
            long deadline = System.currentTimeMillis() + 3000;
            while (true) {
                // Polls every 50 ms until a connect is refused, and fails if the port still
                // accepts after the 3 s deadline.
                try (Socket s = new Socket(proxy.proxyIp, proxy.proxyPort)) {
                    assertTrue("still accepting after stop", System.currentTimeMillis() < deadline);
                    Thread.sleep(50);
                } catch (ConnectException refused) {
                    break;
                }
            }
        } finally {
            proxy.close();
        }
    }
}
