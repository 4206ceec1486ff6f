/* Stand-in for the host's authd, the console daemon of a hypervisor host that the proxy reaches on port 902. */
package standin;

import com.vmware.vcloud.common.ssl.CertificateThumbprint;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Serves both console paths of the proxy on one port. Per connection: the cleartext greeting
 * {@code 220 ...}, TLS #1 with the certificate of host.p12 (alias host), then command lines:
 * <ul>
 * <li>{@code USER <t>} - any user, remembered ({@code 331});</li>
 * <li>{@code PASS <t>} - logged in if t is a console ticket issued here ({@code 230}, else {@code 530});</li>
 * <li>{@code XPAS <v>} - the value is recorded, not decoded; logged in if the USER was a console ticket
 * issued here;</li>
 * <li>{@code THUMBPRINT <n>} - {@code 200 <own thumbprint>} in one TLS record, n kept as nonce (another
 * thumbprint after {@link #setThumbprintAnswer});</li>
 * <li>{@code CONNECT_ARGV <url-encoded vmx> mks} (browser console) and {@code CONNECT <url-encoded vmx> mks}
 * (console client) - the vmx must name the VM of the login ticket (the path has a segment {@code <vmId>} or
 * {@code <vmId>.vmx}, see {@link #vmxPath(String)}), else {@code 550} and close. CONNECT first announces a
 * fresh ticket of the VM: {@code 630 Ticket <ticket>,<own ip>,<own port>}. Both answer {@code 200 Connect}.</li>
 * </ul>
 * After {@code 200 Connect} TLS #1 is dropped without close_notify and TLS #2 is accepted on the raw
 * socket (no byte lost: TLS runs through SSLEngine). CONNECT_ARGV: the nonce is read (no line end), an
 * RFB ServerInit is sent, then everything is echoed. CONNECT: everything is echoed.
 * In stall mode a connection is accepted and nothing is said until the peer closes it.
 */
public class HostStandIn extends StandInServer {

    private static final String GREETING = "220 Host authentication daemon stand-in, SSL required\r\n";

    private final Map<String, String> _ticketVms = new ConcurrentHashMap<String, String>();
    private final List<String> _receivedLines = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean _stall;
    private volatile CertificateThumbprint _thumbprintAnswer;

    public HostStandIn(String ip, int port) throws IOException {
        super("/host.p12", "host", ip, port, false);
    }

    /** A new console ticket for the VM, accepted by PASS and as the user of XPAS. */
    public String issueConsoleTicket(String vmId) {
        String ticket = randomHex(16);
        _ticketVms.put(ticket, vmId);
        return ticket;
    }

    /** The VM of a console ticket issued here, else null. */
    public String vmOf(String ticket) {
        return ticket == null ? null : _ticketVms.get(ticket);
    }

    /** A vmx path of the VM that CONNECT / CONNECT_ARGV accept. */
    public static String vmxPath(String vmId) {
        return "[datastore1] " + vmId + "/" + vmId + ".vmx";
    }

    /** Every command line received so far, without its line end. */
    public List<String> getReceivedLines() {
        synchronized (_receivedLines) {
            return new ArrayList<String>(_receivedLines);
        }
    }

    public void setStall(boolean stall) {
        _stall = stall;
    }

    /** THUMBPRINT is answered with this thumbprint instead of the own one (a host the proxy must refuse). */
    public void setThumbprintAnswer(CertificateThumbprint thumbprint) {
        _thumbprintAnswer = thumbprint;
    }

    @Override
    void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        if (_stall) {
            while (in.read() >= 0) {
                // say nothing until the peer closes
            }
            return;
        }
        out.write(GREETING.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        TlsLayer tls = new TlsLayer(newEngine(), in, out, new byte[0]);
        tls.handshake();
        Session session = new Session();
        String line;
        while ((line = tls.readLine()) != null) {
            _receivedLines.add(line);
            if (!session.handle(line, tls)) {
                return;
            }
            if (session._connected) {
                break;
            }
        }
        if (line == null) {
            return;
        }
        // TLS #1 is dropped silently; its unread raw bytes belong to TLS #2
        TlsLayer tls2 = new TlsLayer(newEngine(), in, out, tls.leftover());
        tls2.handshake();
        if (session._nonce != null) {
            byte[] nonce = tls2.readFully(session._nonce.length());
            if (nonce == null || !Arrays.equals(nonce, session._nonce.getBytes(StandardCharsets.US_ASCII))) {
                return;
            }
            tls2.write(serverInit(session._vmId));
        }
        byte[] data;
        while ((data = tls2.read()) != null) {
            tls2.write(data);
        }
    }

    private SSLEngine newEngine() {
        SSLEngine engine = _sslContext.createSSLEngine();
        engine.setUseClientMode(false);
        return engine;
    }

    /** State of the command exchange of one connection. */
    private final class Session {
        private String _user;
        private String _vmId;
        private String _nonce;
        private boolean _connected;

        /** @return false if the connection is to be closed */
        boolean handle(String line, TlsLayer tls) throws IOException {
            int space = line.indexOf(' ');
            String command = space < 0 ? line : line.substring(0, space);
            String arg = space < 0 ? "" : line.substring(space + 1).trim();
            switch (command) {
            case "USER":
                _user = arg;
                tls.write("331 Password required\r\n");
                return true;
            case "PASS":
                return login(vmOf(arg), tls);
            case "XPAS":
                return login(vmOf(_user), tls);
            case "THUMBPRINT":
                _nonce = arg;
                CertificateThumbprint answer = _thumbprintAnswer != null ? _thumbprintAnswer : _thumbprint;
                tls.write("200 " + answer.toString() + "\r\n");
                return true;
            case "CONNECT_ARGV":
            case "CONNECT":
                if (!namesVm(arg)) {
                    tls.write("550 Permission denied\r\n");
                    return false;
                }
                if (command.equals("CONNECT")) {
                    _nonce = null;
                    tls.write("630 Ticket " + issueConsoleTicket(_vmId) + "," + _server.getInetAddress().getHostAddress()
                            + "," + _server.getLocalPort() + "\r\n");
                } else if (_nonce == null) {
                    tls.write("550 No thumbprint exchanged\r\n");
                    return false;
                }
                tls.write("200 Connect\r\n");
                _connected = true;
                return true;
            default:
                tls.write("500 Unknown command\r\n");
                return true;
            }
        }

        private boolean login(String vmId, TlsLayer tls) throws IOException {
            if (vmId == null) {
                tls.write("530 Login incorrect\r\n");
                return true;
            }
            _vmId = vmId;
            tls.write("230 User logged in\r\n");
            return true;
        }

        /** "<url-encoded vmx> mks": the vmx has a path segment naming the logged-in VM. */
        private boolean namesVm(String arg) {
            String[] parts = arg.split(" ");
            if (_vmId == null || parts.length != 2 || !parts[1].equals("mks")) {
                return false;
            }
            String vmx;
            try {
                vmx = URLDecoder.decode(parts[0], "UTF-8");
            } catch (Exception e) {
                return false;
            }
            for (String segment : vmx.split("/")) {
                if (segment.equals(_vmId) || segment.equals(_vmId + ".vmx") || segment.endsWith("] " + _vmId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** RFB ServerInit: 1024x768, 32 bpp true colour, the VM id as name. */
    private static byte[] serverInit(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(24 + nameBytes.length);
        buf.putShort((short) 1024).putShort((short) 768);
        buf.put((byte) 32).put((byte) 24).put((byte) 0).put((byte) 1);
        buf.putShort((short) 255).putShort((short) 255).putShort((short) 255);
        buf.put((byte) 16).put((byte) 8).put((byte) 0).put(new byte[3]);
        buf.putInt(nameBytes.length).put(nameBytes);
        return buf.array();
    }

    /**
     * TLS over a blocking socket through an SSLEngine, so the raw bytes read but not used by this
     * layer can be handed to the next one.
     */
    private static final class TlsLayer {
        private final SSLEngine _engine;
        private final InputStream _in;
        private final OutputStream _out;
        private ByteBuffer _netIn; // fill mode
        private ByteBuffer _appIn; // fill mode

        TlsLayer(SSLEngine engine, InputStream in, OutputStream out, byte[] leftover) {
            _engine = engine;
            _in = in;
            _out = out;
            int packetSize = engine.getSession().getPacketBufferSize();
            _netIn = ByteBuffer.allocate(Math.max(2 * packetSize, leftover.length + packetSize));
            _netIn.put(leftover);
            _appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        }

        void handshake() throws IOException {
            _engine.beginHandshake();
            runHandshake();
        }

        /** Runs the handshake steps the engine asks for (also post-handshake messages). */
        private void runHandshake() throws IOException {
            while (true) {
                switch (_engine.getHandshakeStatus()) {
                case NEED_WRAP:
                    wrap(new byte[0]);
                    break;
                case NEED_UNWRAP:
                case NEED_UNWRAP_AGAIN:
                    if (!unwrap()) {
                        throw new EOFException("Closed during the TLS handshake");
                    }
                    break;
                case NEED_TASK:
                    Runnable task;
                    while ((task = _engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    break;
                default:
                    return;
                }
            }
        }

        /** Unwraps one record, reading from the socket as needed; false at the end of the stream. */
        private boolean unwrap() throws IOException {
            while (true) {
                _netIn.flip();
                SSLEngineResult result = _engine.unwrap(_netIn, _appIn);
                _netIn.compact();
                switch (result.getStatus()) {
                case OK:
                    return true;
                case CLOSED:
                    return false;
                case BUFFER_OVERFLOW:
                    ByteBuffer bigger = ByteBuffer.allocate(_appIn.capacity() * 2);
                    _appIn.flip();
                    bigger.put(_appIn);
                    _appIn = bigger;
                    break;
                default: // BUFFER_UNDERFLOW
                    if (!_netIn.hasRemaining()) {
                        ByteBuffer biggerNet = ByteBuffer.allocate(_netIn.capacity() * 2);
                        _netIn.flip();
                        biggerNet.put(_netIn);
                        _netIn = biggerNet;
                    }
                    int n = _in.read(_netIn.array(), _netIn.position(), _netIn.remaining());
                    if (n < 0) {
                        return false;
                    }
                    _netIn.position(_netIn.position() + n);
                }
            }
        }

        /** Waits for decrypted bytes; false at the end of the stream. */
        private boolean fill() throws IOException {
            while (_appIn.position() == 0) {
                if (!unwrap()) {
                    return false;
                }
                runHandshake();
            }
            return true;
        }

        /** The next decrypted bytes, null at the end of the stream. */
        byte[] read() throws IOException {
            if (!fill()) {
                return null;
            }
            _appIn.flip();
            byte[] data = new byte[_appIn.remaining()];
            _appIn.get(data);
            _appIn.clear();
            return data;
        }

        /** Exactly length decrypted bytes, null at the end of the stream. */
        byte[] readFully(int length) throws IOException {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                int b = readByte();
                if (b < 0) {
                    return null;
                }
                data[i] = (byte) b;
            }
            return data;
        }

        /** One line without its line end (CRLF or LF), null at the end of the stream. */
        String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = readByte()) >= 0) {
                if (b == '\n') {
                    byte[] bytes = line.toByteArray();
                    int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                    return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
                }
                line.write(b);
            }
            return null;
        }

        private int readByte() throws IOException {
            if (!fill()) {
                return -1;
            }
            _appIn.flip();
            int b = _appIn.get() & 0xff;
            _appIn.compact();
            return b;
        }

        void write(String text) throws IOException {
            write(text.getBytes(StandardCharsets.ISO_8859_1));
        }

        /** Data up to 16 KiB goes out as one TLS record. */
        void write(byte[] data) throws IOException {
            wrap(data);
        }

        private void wrap(byte[] data) throws IOException {
            ByteBuffer src = ByteBuffer.wrap(data);
            ByteBuffer net = ByteBuffer.allocate(_engine.getSession().getPacketBufferSize() * (data.length / 16384 + 2));
            do {
                SSLEngineResult result = _engine.wrap(src, net);
                if (result.getStatus() != SSLEngineResult.Status.OK) {
                    throw new IOException("TLS wrap: " + result.getStatus());
                }
            } while (src.hasRemaining());
            _out.write(net.array(), 0, net.position());
            _out.flush();
        }

        /** The raw bytes read from the socket but not used by this layer. */
        byte[] leftover() {
            return Arrays.copyOf(_netIn.array(), _netIn.position());
        }
    }
}
