/* Stand-in for the outside library com.vmware.vcloud.common.crypto (maker's crypto helpers): IEncryption. */
package com.vmware.vcloud.common.crypto;

/**
 * Symmetric encryption of byte arrays. Failures (including tampered input) are unchecked.
 */
public interface IEncryption {

    byte[] Encrypt(byte[] plain);

    byte[] Decrypt(byte[] encrypted);
}
