/* Stand-in for the outside library com.vmware.ssdc.util.crypto (maker's crypto utilities): Crypto. */
package com.vmware.ssdc.util.crypto;

import java.security.SecureRandom;

/**
 * Source of cryptographic randomness.
 */
public final class Crypto {

    private Crypto() {
    }

    /** @return a new, self-seeding SecureRandom */
    public static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }
}
