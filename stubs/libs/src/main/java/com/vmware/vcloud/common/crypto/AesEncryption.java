/* Stand-in for the outside library com.vmware.vcloud.common.crypto (maker's crypto helpers): an IEncryption with AES-GCM. */
package com.vmware.vcloud.common.crypto;

import com.vmware.vcloud.common.configuration.ConfigurationService;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM/NoPadding with a random 12-byte IV put in front of the ciphertext (and its 16-byte
 * tag). The key is the Base64 value of the setting {@code consoleproxy.ticket.key} (16, 24 or 32
 * bytes), read on every call. Tampered or truncated input throws IllegalArgumentException.
 */
public class AesEncryption implements IEncryption {

    public static final String KEY_SETTING = "consoleproxy.ticket.key";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final ConfigurationService _configurationService;
    private final SecureRandom _random = new SecureRandom();

    public AesEncryption(ConfigurationService configurationService) {
        _configurationService = configurationService;
    }

    @Override
    public byte[] Encrypt(byte[] plain) {
        byte[] iv = new byte[IV_LENGTH];
        _random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] result = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    @Override
    public byte[] Decrypt(byte[] encrypted) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, encrypted, 0, IV_LENGTH));
            return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
        } catch (AEADBadTagException e) {
            throw new IllegalArgumentException("Encrypted data was tampered with", e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    private SecretKeySpec getKey() {
        String value = _configurationService.getString(KEY_SETTING);
        if (value == null) {
            throw new IllegalStateException("Setting " + KEY_SETTING + " is not set");
        }
        return new SecretKeySpec(Base64.getDecoder().decode(value.trim()), "AES");
    }
}
