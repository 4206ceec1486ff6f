/* Common part of the stand-in servers (management server, host authd): key store, listener, sessions. */
package standin;

import com.vmware.vcloud.common.ssl.CertificateThumbprint;
import com.vmware.vcloud.common.ssl.SslHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the server's PKCS12 key store (password {@code changeit}) into a TLS context and its
 * certificate thumbprint, listens on ip:port and serves every accepted socket on its own daemon
 * thread until {@link #close()}.
 */
abstract class StandInServer implements Closeable {

    private static final String PASSWORD = "changeit";

    protected final SSLContext _sslContext;
    protected final CertificateThumbprint _thumbprint;
    protected final ServerSocket _server;
    private final SecureRandom _random = new SecureRandom();
    private final Set<Socket> _sockets = ConcurrentHashMap.newKeySet();

    /**
     * @param keyStore class path resource of the key store, whose entry alias is the server's key
     * @param tlsListener true: the listener itself speaks TLS; false: sessions layer TLS themselves
     */
    StandInServer(String keyStore, String alias, String ip, int port, boolean tlsListener) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = StandInServer.class.getResourceAsStream(keyStore)) {
                store.load(in, PASSWORD.toCharArray());
            }
            _thumbprint = new SslHelper().getThumbprint((X509Certificate) store.getCertificate(alias));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD.toCharArray());
            _sslContext = SSLContext.getInstance("TLS");
            _sslContext.init(kmf.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot load the key store " + keyStore, e);
        }
        _server = tlsListener ? _sslContext.getServerSocketFactory().createServerSocket() : new ServerSocket();
        _server.setReuseAddress(true);
        _server.bind(new InetSocketAddress(InetAddress.getByName(ip), port));
        Thread acceptor = new Thread(this::acceptLoop, getClass().getSimpleName() + "-" + ip + ":" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Serves one accepted socket; the socket is closed afterwards. */
    abstract void serve(Socket socket) throws IOException;

    public CertificateThumbprint getThumbprint() {
        return _thumbprint;
    }

    @Override
    public void close() {
        closeQuietly(_server);
        for (Socket socket : _sockets) {
            closeQuietly(socket);
        }
    }

    /** Random lower-case hex of the given number of bytes (tickets, sessions). */
    String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        _random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void acceptLoop() {
        while (!_server.isClosed()) {
            try {
                final Socket socket = _server.accept();
                _sockets.add(socket);
                Thread session = new Thread(() -> session(socket), getClass().getSimpleName() + "-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket socket) {
        try {
            serve(socket);
        } catch (IOException e) {
            // the session ends
        } finally {
            _sockets.remove(socket);
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
