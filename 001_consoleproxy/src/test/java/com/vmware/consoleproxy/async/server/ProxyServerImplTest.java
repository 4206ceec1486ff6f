package com.vmware.consoleproxy.async.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.BindException;
import java.security.KeyStore;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

import com.vmware.consoleproxy.testsupport.TestProxy;

public class ProxyServerImplTest {

    /** J1: the context starts the listener with the key store's certificate; a busy port fails. */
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
                ProxyServerImpl.createProxyServer();
                fail("second start on a busy port");
            } catch (RuntimeException e) {
                Throwable t = e;
                while (t.getCause() != null) {
                    t = t.getCause();
                }
                assertTrue(t.toString(), t instanceof BindException);
            }
        } finally {
            proxy.close();
        }
    }
}
