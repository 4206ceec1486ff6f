/* Stand-in for the outside library com.vmware.vcloud.common.ssl (maker's SSL helpers): ISslSource. */
package com.vmware.vcloud.common.ssl;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Source of the key material for TLS contexts.
 */
public interface ISslSource {

    /** Key managers holding this side's certificate and private key. */
    KeyManagerFactory getKeyManagerFactory() throws GeneralSecurityException;

    /** Trust managers for peer certificates. */
    TrustManagerFactory getTrustManagerFactory() throws GeneralSecurityException;
}
