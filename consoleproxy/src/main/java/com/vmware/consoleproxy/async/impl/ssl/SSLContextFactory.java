/*
 * Builds the JSSE SSL contexts used to create the proxy's TLS engines. The server context takes
 * key managers from the SSL source, is created on the first request and is then reused. Client
 * contexts are built anew on every call for the requested protocol. When the configuration service
 * asks for certificate validation, they take both key and trust managers from the SSL source;
 * otherwise they take only the nested trust manager. A static helper gives the certificate
 * directory under the home directory named by a system property.
 */
package com.vmware.consoleproxy.async.impl.ssl;

import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.vcloud.common.ssl.ISslSource;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLContextFactory {
    protected final Logger log = LoggerHelper.getLogger(SSLContextFactory.class.getName());
    
    private static final String VCLOUD_HOME_PROPERTY_NAME = "VCLOUD_HOME";

    private static final String CERTIFICATES_RELATIVE_PATH = "etc"+File.separator+"certificates";
    
    private final ISslSource sslSource;
    private final ConsoleProxyConfigurationService consoleProxyConfigurationService;

    /**
     * Null until the first getServerSSLContext call; a failed build leaves it null, so the next
     * call tries again.
     */
    private SSLContext serverSSLContext;

	public SSLContextFactory(ISslSource sslSource, ConsoleProxyConfigurationService consoleProxyConfigurationService) {
        this.sslSource = sslSource;
        this.consoleProxyConfigurationService = consoleProxyConfigurationService;
        this.serverSSLContext = null;
	}


	protected SSLContext createServerSSLContext() throws GeneralSecurityException, IOException {
        KeyManagerFactory kmf = sslSource.getKeyManagerFactory();

		SSLContext sc = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider pick its default source of randomness.
        sc.init(kmf.getKeyManagers(), null, null); //no client authentication, therefore no trust managers
		return sc;
	}

	public SSLContext getServerSSLContext() throws GeneralSecurityException, IOException {
		if (serverSSLContext == null)
			serverSSLContext = createServerSSLContext();
		return serverSSLContext;
	}

	public SSLContext getClientSSLContext() throws GeneralSecurityException {
		// Defaults the protocol to "TLS", the same name the server context uses.
		return getClientSSLContext("TLS");
	}
	
	public SSLContext getClientSSLContext(String sslInstance) throws GeneralSecurityException {
		// Stays false when no configuration service was given.
		boolean validateCertificates = false;

		if ( consoleProxyConfigurationService != null ) {
			validateCertificates = consoleProxyConfigurationService.getPropertyValidateCertificates();
		}
		final SSLContext sslContext;

		if (validateCertificates) {
			sslContext = getStrictSSLContext(sslInstance);
		}else {
			sslContext = getPromiscuousSSLContext(sslInstance);
		}
		
		return sslContext;
	}


	private SSLContext getPromiscuousSSLContext(String sslInstance) throws GeneralSecurityException {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {
		    new miTM()
		};
		
		SSLContext sc = SSLContext.getInstance(sslInstance);
		sc.init(null, trustAllCerts, null);
		return sc;
	}
	
	private SSLContext getStrictSSLContext(String sslInstance) throws GeneralSecurityException {
        KeyManagerFactory kmf = sslSource.getKeyManagerFactory();
        // Unlike the server context, this one also gets trust managers, so peer certificate chains
        // are checked with the trust material from the SSL source.
        TrustManagerFactory tmf = sslSource.getTrustManagerFactory();

        // Set up main SSL context
        SSLContext sc = SSLContext.getInstance(sslInstance);
        sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sc;
	}
	
	
    public static String getCertificateStorePath() {
        String vcloudHomeDirectory = System.getProperty(VCLOUD_HOME_PROPERTY_NAME);

        // Joins the property value with etc/certificates using the platform separator; for
        // example, a home of /opt/app gives /opt/app/etc/certificates on Unix-like systems.
        return vcloudHomeDirectory + File.separator + CERTIFICATES_RELATIVE_PATH;
    }

    /**
     * Trust manager that accepts every certificate chain.
     */
    public static class miTM implements TrustManager, X509TrustManager {
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public boolean isServerTrusted(X509Certificate[] certs) {
            return true;
        }

        public boolean isClientTrusted(X509Certificate[] certs) {
            return true;
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            return;
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            return;
        }
    }
}
