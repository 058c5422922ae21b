package com.solrator.toolkit.credentials;

/**
 * Where User writes a digital identity to (PKCS12Writer, ...): a public handle on a PrivateKeyEncoder.
 */
public abstract class CredentialWriter {

    abstract PrivateKeyEncoder getPrivateKeyEncoder();

    /** Whether the writer can write (some writers can write only once). */
    boolean writePossible() {
        return getPrivateKeyEncoder().isWritable();
    }
}
