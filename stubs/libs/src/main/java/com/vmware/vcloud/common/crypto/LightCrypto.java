/* Stand-in for the outside library com.vmware.vcloud.common.crypto (maker's crypto helpers): LightCrypto. */
package com.vmware.vcloud.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Unkeyed hash of text: SHA-256 of its UTF-8 bytes as lower-case hex (no '-', no whitespace, safe
 * in cookies and URLs).
 */
public class LightCrypto {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public LightCrypto() {
    }

    public String computeHash(String data) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    /** @return true if hash is the hash of data, compared in constant time */
    public boolean checkHash(String data, String hash) {
        if (data == null || hash == null) {
            return false;
        }
        return MessageDigest.isEqual(computeHash(data).getBytes(StandardCharsets.US_ASCII),
                hash.getBytes(StandardCharsets.US_ASCII));
    }
}
