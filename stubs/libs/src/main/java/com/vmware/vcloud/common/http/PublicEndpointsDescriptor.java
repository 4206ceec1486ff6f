/* Stand-in for the outside library com.vmware.vcloud.common.http (maker's public endpoint settings): PublicEndpointsDescriptor. */
package com.vmware.vcloud.common.http;

import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.ssl.KeyStoreSslSource;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Certificate chains of the public endpoints. In this stand-in the REST API and the console proxy
 * endpoints share one certificate: the chain of the entry {@code consoleproxy.keystore.alias}
 * of the proxy's key store (see {@link KeyStoreSslSource}).
 */
public class PublicEndpointsDescriptor {

    private final KeyStoreSslSource _keyStoreSource;

    public PublicEndpointsDescriptor(ConfigurationService configurationService) {
        _keyStoreSource = new KeyStoreSslSource(configurationService);
    }

    /** Chain of the REST API endpoint, leaf first. */
    public X509Certificate[] getRestApiEndpointCertificateChain()
            throws CertificateException, KeyStoreException, IOException {
        return getChain();
    }

    /** Chain of the console proxy endpoint, leaf first. */
    public X509Certificate[] getConsoleProxyEndpointCertificateChain()
            throws CertificateException, KeyStoreException, IOException {
        return getChain();
    }

    private X509Certificate[] getChain() throws CertificateException, KeyStoreException, IOException {
        Certificate[] chain = _keyStoreSource.getKeyStore().getCertificateChain(_keyStoreSource.getAlias());
        if (chain == null) {
            throw new KeyStoreException("No key entry " + _keyStoreSource.getAlias() + " in the key store");
        }
        X509Certificate[] result = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            if (!(chain[i] instanceof X509Certificate)) {
                throw new CertificateException("Not an X.509 certificate: " + chain[i].getType());
            }
            result[i] = (X509Certificate) chain[i];
        }
        return result;
    }
}
