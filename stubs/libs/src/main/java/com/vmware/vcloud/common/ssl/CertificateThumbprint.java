/* Stand-in for the outside library com.vmware.vcloud.common.ssl (maker's SSL helpers): CertificateThumbprint. */
package com.vmware.vcloud.common.ssl;

import java.util.Arrays;

/**
 * Digest of a certificate's DER encoding. Printed as upper-case colon-separated hex
 * ({@code AB:CD:...}) by {@link #toString()} and as plain hex by {@link #uriFriendlyHexValue()};
 * the String constructor reads both forms in any case. Equality is over the digest bytes.
 */
public final class CertificateThumbprint {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final byte[] _digest;

    /**
     * @param digest the digest bytes, copied; must not be empty
     */
    public CertificateThumbprint(byte[] digest) {
        if (digest == null || digest.length == 0) {
            throw new IllegalArgumentException("Empty thumbprint");
        }
        _digest = digest.clone();
    }

    /**
     * @param value hex digest, either colon separated ({@code ab:CD:01}) or plain ({@code abCD01})
     * @throws IllegalArgumentException if the value is neither form
     */
    public CertificateThumbprint(String value) {
        this(parse(value));
    }

    private static byte[] parse(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Empty thumbprint");
        }
        String hex;
        if (value.indexOf(':') >= 0) {
            String[] parts = value.split(":", -1);
            StringBuilder sb = new StringBuilder(parts.length * 2);
            for (String part : parts) {
                if (part.length() != 2) {
                    throw new IllegalArgumentException("Malformed thumbprint");
                }
                sb.append(part);
            }
            hex = sb.toString();
        } else {
            hex = value;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Malformed thumbprint");
        }
        byte[] digest = new byte[hex.length() / 2];
        for (int i = 0; i < digest.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Malformed thumbprint");
            }
            digest[i] = (byte) ((high << 4) | low);
        }
        return digest;
    }

    /** The digest bytes (a copy). */
    byte[] getDigest() {
        return _digest.clone();
    }

    /** Hex digest without separators, safe in URIs. */
    public String uriFriendlyHexValue() {
        return toHex(false);
    }

    private String toHex(boolean colons) {
        StringBuilder sb = new StringBuilder(_digest.length * 3);
        for (int i = 0; i < _digest.length; i++) {
            if (colons && i > 0) {
                sb.append(':');
            }
            sb.append(HEX[(_digest[i] >> 4) & 0xF]).append(HEX[_digest[i] & 0xF]);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CertificateThumbprint
                && Arrays.equals(_digest, ((CertificateThumbprint) obj)._digest);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(_digest);
    }

    /** Upper-case colon-separated hex, e.g. {@code AB:CD:01}. */
    @Override
    public String toString() {
        return toHex(true);
    }
}
