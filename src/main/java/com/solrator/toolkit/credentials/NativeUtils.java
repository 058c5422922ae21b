package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The machine secrets that protect the password in an unattended-login (UAL) file: SHA-1 digests of
 * this machine's host name, the same on every run. Secret i of a version 1 file hashes "name/i" (only
 * index 0 here), the default secret of a version 0 file the name alone.
 */
public class NativeUtils {

    private final String machine;

    public NativeUtils() throws UserFatalException {
        try {
            // Only the host name feeds the secrets. Every machine with the same name gets the same
            // secrets, and renaming the machine changes them all.
            machine = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new UserFatalException("The machine secrets need the host name", e);
        }
    }

    /** The last index of the secrets of a version 1 file. */
    public int getLastUalIndex() {
        // With 0, a version 1 file has only the secret at index 0.
        return 0;
    }

    public byte[] getUalBytesAt(int index) {
        // For example, host "pc1" at index 0 gives the 20-byte SHA-1 digest of "pc1/0".
        return digest(machine + "/" + index);
    }

    /** The secret of a version 0 file. */
    public byte[] getUalBytes() {
        return digest(machine);
    }

    private static byte[] digest(String s) {
        try {
            // SHA-1 is an algorithm every Java platform must provide, so this exception is not
            // expected.
            return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
