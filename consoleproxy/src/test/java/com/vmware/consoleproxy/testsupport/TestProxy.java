package com.vmware.consoleproxy.testsupport;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Assert;

import com.vmware.consoleproxy.async.server.ProxyServer;
import com.vmware.consoleproxy.async.server.ProxyServerImpl;

/**
 * Starts the proxy as the program does (ProxyServerImpl.createProxyServer, the real Spring context) on a fresh
 * loopback triple 127.X.Y.*, so runs never share addresses: the proxy on .1:443, the management-server stand-in
 * belongs on .2:443 and the host stand-in on .3:902. Settings are passed as system properties, which the
 * configuration stand-in reads before its file.
 */
public final class TestProxy implements AutoCloseable {
    public final String proxyIp;
    public final String managementIp;
    public final String hostIp;
    public final int proxyPort = 443;

    private final List<String> _keys = new ArrayList<String>();
    private ProxyServer _server;

    private TestProxy() {
        String base = "127." + ThreadLocalRandom.current().nextInt(10, 251) + "."
                + ThreadLocalRandom.current().nextInt(10, 251) + ".";
        proxyIp = base + "1";
        managementIp = base + "2";
        hostIp = base + "3";
    }

    /**
     * @param keyValuePairs extra settings, key then value, e.g. "consoleproxy.limit.connections", "3"
     */
    public static TestProxy start(String... keyValuePairs) {
        TestProxy p = new TestProxy();
        p.set("consoleproxy.host.https", p.proxyIp);
        p.set("consoleproxy.port.https", String.valueOf(p.proxyPort));
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            p.set(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        try {
            p._server = ProxyServerImpl.createProxyServer();
        } catch (RuntimeException e) {
            p.close();
            throw e;
        }
        return p;
    }

    private void set(String key, String value) {
        _keys.add(key);
        System.setProperty(key, value);
    }

    /** The server the Spring context built and started. */
    public ProxyServer server() {
        return _server;
    }

    /** A TLS 1.2 client trusting any certificate, handshake done. */
    public SSLSocket connect() throws IOException {
        SSLSocket s = (SSLSocket) trustAll().getSocketFactory().createSocket(proxyIp, proxyPort);
        s.setEnabledProtocols(new String[] { "TLSv1.2" });
        s.setSoTimeout(10000);
        s.startHandshake();
        return s;
    }

    public Socket connectPlain() throws IOException {
        Socket s = new Socket(proxyIp, proxyPort);
        s.setSoTimeout(10000);
        return s;
    }

    /** The proxy has closed the connection: end of stream, or a reset. A read timeout fails. */
    public static void assertClosed(Socket s) {
        try {
            Assert.assertEquals(-1, s.getInputStream().read());
        } catch (SocketTimeoutException e) {
            Assert.fail("connection left open");
        } catch (IOException e) {
            // reset: closed as well
        }
    }

    public static SSLContext trustAll() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        if (_server != null) {
            _server.stop();
        }
        for (String key : _keys) {
            System.clearProperty(key);
        }
    }
}
