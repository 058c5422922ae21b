package com.solrator.toolkit.keystore;

import com.solrator.toolkit.util.SecureUtils;

import java.util.Arrays;

/**
 * The steps that turn the seed of an unattended-login (UAL) file and a machine secret (NativeUtils)
 * into the key material of its CAST5 key, and the layer around the password inside. Version 0 appends
 * the secret to the seed; version 1 mixes (appends) seed, secret and 32 salt bytes, a fixed value
 * (zeros) so that every file can be read again. Inside a version 1 file the password is padded: two
 * bytes of its length (big-endian), the password, zero bytes up to a multiple of 32.
 */
public class PasswordCooker {

    public byte[] append(byte[] a, byte[] b) {
        return SecureUtils.append(a, b);
    }

    public byte[] mix(byte[] a, byte[] b) {
        return append(a, b);
    }

    /** The salt bytes of version 1: zero bytes, the same on every run. */
    public byte[] saltBytes(int length) {
        return new byte[length];
    }

    public byte[] pad(byte[] password) {
        // The length prefix plus the password is rounded up to a multiple of 32 bytes: 5 bytes
        // give 32, 31 bytes give 64, and an empty password gives 32. The length must fit in two
        // bytes (at most 65535).
        byte[] padded = new byte[(password.length + 2 + 31) / 32 * 32];
        padded[0] = (byte) (password.length >> 8);
        padded[1] = (byte) password.length;
        System.arraycopy(password, 0, padded, 2, password.length);
        return padded;
    }

    /** @throws IllegalArgumentException if the bytes are no padded password (a wrong key decrypted them) */
    public byte[] unpad(byte[] padded) {
        // Input shorter than two bytes gives -1 and is rejected; & 0xff reads each byte as
        // unsigned.
        int length = padded.length < 2 ? -1 : (padded[0] & 0xff) << 8 | padded[1] & 0xff;
        if (length < 0 || length > padded.length - 2)
            throw new IllegalArgumentException("The credentials are not a padded password");
        byte[] password = Arrays.copyOfRange(padded, 2, 2 + length);
        // The caller's padded array is zeroed once the password has been copied out.
        SecureUtils.wipe(padded);
        return password;
    }
}
