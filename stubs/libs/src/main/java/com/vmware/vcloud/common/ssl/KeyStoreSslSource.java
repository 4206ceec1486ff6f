/* Stand-in for the outside library com.vmware.vcloud.common.ssl (maker's SSL helpers): an ISslSource over a PKCS12 key store. */
package com.vmware.vcloud.common.ssl;

import com.vmware.vcloud.common.configuration.ConfigurationService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * {@link ISslSource} reading the PKCS12 key store named by the setting
 * {@code consoleproxy.keystore.path} ({@code classpath:name} or a file path), opened with
 * {@code consoleproxy.keystore.password} (also the key password). Key and trust managers both
 * come from that store. The store is loaded again when either setting changes.
 */
public class KeyStoreSslSource implements ISslSource {

    public static final String KEYSTORE_PATH = "consoleproxy.keystore.path";
    public static final String KEYSTORE_PASSWORD = "consoleproxy.keystore.password";
    public static final String KEYSTORE_ALIAS = "consoleproxy.keystore.alias";

    private static final String CLASSPATH_PREFIX = "classpath:";

    private final ConfigurationService _configurationService;

    private String _loadedFrom;
    private KeyStore _keyStore;

    public KeyStoreSslSource(ConfigurationService configurationService) {
        _configurationService = configurationService;
    }

    @Override
    public KeyManagerFactory getKeyManagerFactory() throws GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadOrWrap(), getPassword());
        return kmf;
    }

    @Override
    public TrustManagerFactory getTrustManagerFactory() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadOrWrap());
        return tmf;
    }

    private KeyStore loadOrWrap() throws KeyStoreException, CertificateException {
        try {
            return getKeyStore();
        } catch (IOException e) {
            throw new KeyStoreException(e);
        }
    }

    private char[] getPassword() {
        String password = _configurationService.getString(KEYSTORE_PASSWORD);
        return password == null ? new char[0] : password.toCharArray();
    }

    /**
     * @return the configured key store, loaded on first use and whenever path or password change
     */
    public synchronized KeyStore getKeyStore() throws KeyStoreException, CertificateException, IOException {
        String path = _configurationService.getString(KEYSTORE_PATH);
        if (path == null || path.isEmpty()) {
            throw new KeyStoreException("Setting " + KEYSTORE_PATH + " is not set");
        }
        char[] password = getPassword();
        String source = path + '\0' + new String(password);
        if (_keyStore != null && source.equals(_loadedFrom)) {
            return _keyStore;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = open(path)) {
            keyStore.load(in, password);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyStoreException(e);
        }
        _keyStore = keyStore;
        _loadedFrom = source;
        return keyStore;
    }

    /** The key alias setting, or null when unset. */
    public String getAlias() {
        return _configurationService.getString(KEYSTORE_ALIAS);
    }

    private static InputStream open(String path) throws IOException {
        if (path.startsWith(CLASSPATH_PREFIX)) {
            String name = path.substring(CLASSPATH_PREFIX.length());
            while (name.startsWith("/")) {
                name = name.substring(1);
            }
            InputStream in = null;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                in = loader.getResourceAsStream(name);
            }
            if (in == null) {
                in = KeyStoreSslSource.class.getClassLoader().getResourceAsStream(name);
            }
            if (in == null) {
                throw new IOException("Key store not found on the class path: " + name);
            }
            return in;
        }
        return new FileInputStream(path);
    }
}
