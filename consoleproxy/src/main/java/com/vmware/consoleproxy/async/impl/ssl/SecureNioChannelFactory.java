package com.vmware.consoleproxy.async.impl.ssl;

import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.NioBufferHandler;
import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.vcloud.common.http.ProductSSLConstants;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Takes an existing socket channel and create a Secure SSL Nio Channel out of it.
 * This assumes the socket channel would do all the SelectionKey.OP_READ and SelectionKey.OP_WRITE and just provide
 * a clean implementation where application can so in:
 * <pre>
 *
 * ApplicationBufferHandler appBuf = ...;
 * ISecureNioChannel secureChannel = secureNioChannelFactory.establishSSLConnection(selectorContext, socketChannel, clientMode);
 * // the following is offered by the secure channel
 * secureChannel.handshake(read, write);
 * secureChannel.close();
 * secureChannel.read(appBuf);
 * secureChannel.write(appBuf);
 * // once the connection is to be shutdown or worked on, simply use
 * SocketChannel originalSocketChannel = secureChannel.getIOChannel();
 *
 * </pre>
 *
 *
 */
public class SecureNioChannelFactory {
	static final Logger log=LoggerHelper.getLogger(SecureNioChannelFactory.class.getName());
	
    private final SSLContextFactory sslContextFactory;
    private final ConsoleProxyConfigurationService consoleProxyConfigurationService;

	public SecureNioChannelFactory(SSLContextFactory sslContextFactory, ConsoleProxyConfigurationService consoleProxyConfigurationService) {
        assert sslContextFactory != null;
        this.sslContextFactory = sslContextFactory;
        this.consoleProxyConfigurationService = consoleProxyConfigurationService;
	}

	/**
	 * Establishes a TLS connection over the given socket channel, restricted to the allowed protocols.
	 * @param sel the selector context providing the event notifier
	 * @param clientChannel the underlying socket channel
	 * @param clientMode whether the engine acts as the client side of the handshake
	 * @return the secure channel wrapping the socket channel
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public ISecureNioChannel establishSSLConnection(SelectorContext sel, SocketChannel clientChannel, boolean clientMode) throws GeneralSecurityException, IOException {
	    return establishSSLConnection(sel, clientChannel, clientMode, "TLS", true);
	}

	public ISecureNioChannel establishSSLConnection(SelectorContext sel, SocketChannel clientChannel, boolean clientMode,
	        String protocol, boolean forceProtocol) throws GeneralSecurityException, IOException {
	    log.trace("Establishing SSL connection [client: {0}] over {1}", clientMode, clientChannel);
	    SSLEngine sslEngine = createSSLEngine(clientMode, protocol, forceProtocol);
		int bufferSize = consoleProxyConfigurationService.getSecureNioBufferSize();
        log.trace("Using buffer size: {0}", bufferSize);
		ApplicationBufferHandler bufHandler = new NioBufferHandler(bufferSize, bufferSize, false);
		return new SSLByteChannel(sel.getEventNotifier(), clientChannel, sslEngine, bufHandler);
	}

    public SSLEngine createSSLEngine(boolean clientMode, String protocol, boolean forceProtocol) throws GeneralSecurityException, IOException {
        final SSLContext sslContext;
        if (clientMode) {
            sslContext = sslContextFactory.getClientSSLContext(protocol);
        } else {
            sslContext = sslContextFactory.getServerSSLContext();
        }

        SSLEngine sslEngine = sslContext.createSSLEngine();
        log.trace("SSL Enabled procotols: {0}", Arrays.asList(sslEngine.getEnabledProtocols()));
        if (forceProtocol) {
            sslEngine.setEnabledProtocols(ProductSSLConstants.getAllowedProtocols(sslEngine.getEnabledProtocols()));
        }
        String [] cipherSuites = this.getApprovedCipherSuites(sslEngine);
        sslEngine.setEnabledCipherSuites(cipherSuites);
        sslEngine.setUseClientMode(clientMode);
        return sslEngine;
    }

    private String[] getApprovedCipherSuites(SSLEngine sslEngine) {
		return ProductSSLConstants.getAllowedCiphers(sslEngine.getEnabledCipherSuites());
	}

}
