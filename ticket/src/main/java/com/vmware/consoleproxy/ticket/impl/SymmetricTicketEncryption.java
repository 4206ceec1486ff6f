package com.vmware.consoleproxy.ticket.impl;

import com.vmware.consoleproxy.ticket.base.BaseSymmetricTicketEncryption;
import com.vmware.consoleproxy.ticket.config.impl.ConsoleProxyTicketConfigurationService;
import com.vmware.ssdc.util.Pair;
import com.vmware.vcloud.common.crypto.IEncryption;
import com.vmware.vcloud.common.crypto.LightCrypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * Simple ticket encryption service. Information added to the ticket consists
 * of: - Random salt - Current timestamp. Encryption is delegated to the given
 * encryption service, plus a simple hash for tampering detection. The class is
 * thread safe since it does not change it's state after construction.
 */
public final class SymmetricTicketEncryption extends BaseSymmetricTicketEncryption
        implements ITicketEncryption {

    /**
     * Time generator for better tests. Can be replaced with a fixed generator.
     */
    public interface ITimeGenerator {
        /** Return the current time as long in ms. */
        long getTime();
    }

    /** Default time generator implementation. */
    private final static class SystemTimeGenerator implements ITimeGenerator {
        @Override
        public long getTime() {
            return System.currentTimeMillis();
        }
    }

    /**
     * Salt length in bytes. restore skips exactly this many bytes, so changing the value makes all
     * outstanding tickets unreadable.
     */
    private static final int TICKET_SALT_SIZE = 11;
    private static final String ENCODING = "UTF-8";
    private static final String ASCII = "US-ASCII"; 

    private final IEncryption encryption;
    private final SecureRandom random;
    private final ITimeGenerator timeGenerator;
    private final LightCrypto crypto;
    private final ConsoleProxyTicketConfigurationService consoleProxyTicketConfigurationService;

    /**
     * Constructor. Creates a new ticket encryption service having the
     * encryption service and random number generator.
     * 
     * @param encryption
     *            The encryption service
     * @param random
     *            The salt generation service
     * @param configurationService
     *            Configuration service
     */
    public SymmetricTicketEncryption(
            IEncryption encryption, SecureRandom random,
            ConsoleProxyTicketConfigurationService configurationService) {
        this(encryption, random, configurationService, new SystemTimeGenerator());
    }

    public SymmetricTicketEncryption(IEncryption encryption, SecureRandom random,
            ConsoleProxyTicketConfigurationService consoleProxyTicketConfigurationService,
            ITimeGenerator timeGenerator) {
        // Checked only when assertions are enabled.
        assert(encryption != null && random != null && timeGenerator != null);

        this.encryption = encryption;
        this.random = random;
        this.consoleProxyTicketConfigurationService = consoleProxyTicketConfigurationService;
        this.timeGenerator = timeGenerator;
        this.crypto = new LightCrypto();
    }


    /**
     * Before encryption the layout is 11 salt bytes, then the issue time in ms as an 8-byte long,
     * then the UTF-8 text. A 5-byte ticket string gives 24 enhanced bytes. The fresh salt makes
     * the ciphertext and the hash differ on every call, even for the same input.
     */
    @Override
    public Pair<String, String> encrypt(String unencrypted)
            throws TicketEncryptionException {
        // Convert data to a byte array
        byte[] data = null;
        byte[] enhanced = null;

        try {
            data = unencrypted.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new TicketEncryptionException(e);
        }

        // Enhance the original data
        try {
            enhanced = enhance(data);
        } catch (IOException e) {
            throw new TicketEncryptionException(e);
        }

        // Convert the byte stream to String; the hash is computed over the
        // base64 form, as checked again in decrypt.
        String enhancedString = new String(Base64.encodeBase64(enhanced));

        // The hash covers the unencrypted enhanced bytes, not the ciphertext, so decrypt has to
        // decrypt before it can verify.
        String hash = crypto.computeHash(enhancedString);

        // Perform encryption
        byte[] encrypted = this.encryption.Encrypt(enhanced);

        // Convert the encrypted byte stream to String
        String encryptedString = new String(Base64.encodeBase64(encrypted));
        return new Pair<String, String>(encryptedString, hash);
    }

    @Override
    public String decrypt(String encrypted, String hash)
            throws TicketEncryptionException {
        // Convert Base64 encoded ticket name to binary data
        byte[] encryptedBytes = null;
        try {
            // Base64 output is pure ASCII, so ASCII is enough to turn the string back into bytes.
            encryptedBytes = Base64.decodeBase64(encrypted.getBytes(ASCII));
        } catch (UnsupportedEncodingException e) {
            throw new TicketEncryptionException(e);
        }

        // Perform decryption
        byte[] decrypted = this.encryption.Decrypt(encryptedBytes);
        // Base64 the decrypted data first, matching the form the hash was
        // computed over in encrypt.
        String decryptedString = new String(Base64.encodeBase64(decrypted));

        // The hash is verified before restore, so the timestamp is only read from data whose hash
        // matched.
        if (!this.crypto.checkHash(decryptedString, hash)) {
            throw new TicketEncryptionException("Invalid ticket data");
        }

        // Remove the random data from the ticket
        byte[] data = null;
        String unencryptedData = null;
        try {
            data = restore(decrypted);
        } catch (IOException e) {
            throw new TicketEncryptionException(e);
        }

        // Convert the decrypted byte array to a string
        try {
            unencryptedData = new String(data, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new TicketEncryptionException(e);
        }

        return unencryptedData;
    }

    /**
     * Equality uses only encryption and random; the time generator and configuration are ignored.
     * hashCode combines the same two fields, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SymmetricTicketEncryption)) {
            return false;
        }

        SymmetricTicketEncryption that = (SymmetricTicketEncryption) obj;

        // Compare contents
        boolean result = this.encryption.equals(that.encryption);
        result = result && random.equals(that.random);

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;

        // Combine the other fields
        hash = hash * 31 + random.hashCode();
        hash = hash * 31 + this.encryption.hashCode();

        return hash;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(super.toString());

        stringBuilder.append(" {");
        stringBuilder.append("random={");
        stringBuilder.append(random.toString());
        stringBuilder.append("}");
        stringBuilder.append(", ");
        stringBuilder.append("encryption={");
        stringBuilder.append(this.encryption.toString());
        stringBuilder.append("}");
        stringBuilder.append("}");

        return stringBuilder.toString();
    }

    /**
     * Construct enhanced ticket by adding random bits to inside the original
     * data. The enhanced data is of the following format: salt+time+data
     * 
     * @param data
     *            The original data
     * @return The enhanced data
     * @throws IOException
     *             If error occurs during writing to the streams
     */
    private byte[] enhance(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // Write salt
        byte[] salt = generateSalt(TICKET_SALT_SIZE);
        dos.write(salt);

        // Write current time
        long currentTime = timeGenerator.getTime();
        // DataOutputStream writes the long big-endian, which matches the default ByteBuffer order
        // restore reads with.
        dos.writeLong(currentTime);

        // Write original data
        dos.write(data);
        dos.close();

        return baos.toByteArray();
    }

    /**
     * Generates cryptographically random salt.
     * 
     * @param size
     *            The size of the salt in bytes
     * @return The generated byte array
     */
    private byte[] generateSalt(int size) {
        byte[] salt = new byte[size];

        // Generate random data
        random.nextBytes(salt);

        return salt;
    }

    /**
     * Returns the data to its original state before enhancement. This includes
     * skipping the salt and timestamp information and performing ticket
     * validation.
     * 
     * @param data
     *            The enhanced data
     * @return Restored data
     * @throws IOException
     *             If error occurs during reading the data
     * @throws TicketEncryptionException
     *             If ticket outdated
     */
    private byte[] restore(byte[] data) throws IOException,
            TicketEncryptionException {
        // Wrap the data in a byte buffer and extract needed info
        ByteBuffer buf = ByteBuffer.wrap(data);

        // Skip the salt
        buf.position(TICKET_SALT_SIZE);

        // Retrieve the issued time
        long issuedTime = buf.getLong();

        // An expired ticket and a ticket dated too far ahead fail with the same message.
        if (!isTimestampValid(issuedTime)) {
            throw new TicketEncryptionException("Invalid ticket");
        }

        // Slice the original data
        byte[] cleanData = new byte[buf.remaining()];
        buf.get(cleanData);

        return cleanData;
    }

    /**
     * Both bounds are exclusive, and the difference is truncated toward zero to whole seconds.
     * With the defaults 10 and 900, a ticket passes if it was issued up to 9.999 s ahead or up to
     * 909.999 s ago; at 10 s ahead or 910 s old it fails. The settings are fetched on every call.
     */
    private boolean isTimestampValid(long issuedTime) {
        final long maxClockErrorSec = consoleProxyTicketConfigurationService
              .getMaxClockErrorInSec();
        final long maxValidTimeSec = consoleProxyTicketConfigurationService
              .getMaxValidTimeInSec();

        long currentTimeMs = timeGenerator.getTime();
        long timeDiffSec = (currentTimeMs - issuedTime) / 1000;

        return (timeDiffSec > -maxClockErrorSec)
              && (timeDiffSec < maxValidTimeSec + maxClockErrorSec);
    }
}
