package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The machine secrets that protect the password in an unattended-login (UAL) file: SHA-1 digests of
 * this machine's random secret, kept in a file that only its owner can read (SECRET_FILE, made on
 * first use), the same on every run. Secret i of a version 1 file hashes "secret/i" (only index 0
 * here), the default secret of a version 0 file the secret alone.
 */
public class NativeUtils {

    private final String machine;

    static final Path SECRET_FILE = Paths.get(System.getProperty("user.home"), ".ual-secret");

    public NativeUtils() throws UserFatalException {
        try {
            if (!Files.exists(SECRET_FILE)) {
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                Files.write(Files.createFile(SECRET_FILE, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))),
                        Base64.getEncoder().encode(secret));
            }
            machine = new String(Files.readAllBytes(SECRET_FILE), StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new UserFatalException("The machine secrets need the file " + SECRET_FILE, e);
        }
    }

    /** The last index of the secrets of a version 1 file. */
    public int getLastUalIndex() {
        return 0;
    }

    public byte[] getUalBytesAt(int index) {
        return digest(machine + "/" + index);
    }

    /** The secret of a version 0 file. */
    public byte[] getUalBytes() {
        return digest(machine);
    }

    private static byte[] digest(String s) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
