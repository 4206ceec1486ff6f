/* Stand-in for the outside library com.vmware.vcloud.common.http (maker's TLS policy): ProductSSLConstants. */
package com.vmware.vcloud.common.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * TLS policy: which of the protocols and cipher suites an engine offers may be enabled. Only
 * TLSv1.3 and TLSv1.2 and forward-secret AEAD suites pass. The result is never empty: when
 * nothing offered passes, a fixed list of JDK 17 protocols/suites is returned.
 * <p>
 * Note: an {@code SSLContext.getInstance("SSLv3")} engine of JDK 17 offers TLSv1.3 and TLSv1.2,
 * so such a context still negotiates TLS here.
 */
public final class ProductSSLConstants {

    private static final Set<String> PROTOCOLS = new HashSet<String>(Arrays.asList("TLSv1.3", "TLSv1.2"));

    private static final String[] DEFAULT_PROTOCOLS = { "TLSv1.3", "TLSv1.2" };

    private static final String[] DEFAULT_CIPHERS = {
        "TLS_AES_256_GCM_SHA384",
        "TLS_AES_128_GCM_SHA256",
        "TLS_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
    };

    private ProductSSLConstants() {
    }

    /** The offered protocols that are TLSv1.3 or TLSv1.2, in offered order. */
    public static String[] getAllowedProtocols(String[] offered) {
        List<String> allowed = new ArrayList<String>();
        if (offered != null) {
            for (String protocol : offered) {
                if (PROTOCOLS.contains(protocol)) {
                    allowed.add(protocol);
                }
            }
        }
        return allowed.isEmpty() ? DEFAULT_PROTOCOLS.clone() : allowed.toArray(new String[allowed.size()]);
    }

    /** The offered cipher suites that are TLS 1.3 suites or (EC)DHE with GCM/ChaCha20, in offered order. */
    public static String[] getAllowedCiphers(String[] offered) {
        List<String> allowed = new ArrayList<String>();
        if (offered != null) {
            for (String suite : offered) {
                if (isStrong(suite)) {
                    allowed.add(suite);
                }
            }
        }
        return allowed.isEmpty() ? DEFAULT_CIPHERS.clone() : allowed.toArray(new String[allowed.size()]);
    }

    private static boolean isStrong(String suite) {
        if (suite == null) {
            return false;
        }
        boolean aead = suite.contains("_GCM_") || suite.contains("_CHACHA20_POLY1305_");
        boolean tls13 = suite.startsWith("TLS_AES_") || suite.startsWith("TLS_CHACHA20_");
        boolean forwardSecret = suite.startsWith("TLS_ECDHE_") || suite.startsWith("TLS_DHE_");
        return aead && (tls13 || forwardSecret);
    }
}
