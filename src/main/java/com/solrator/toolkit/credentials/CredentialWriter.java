package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.PrivateKey;

/**
 * Where User writes a digital identity to (PKCS12Writer, ...): a public handle on a PrivateKeyEncoder.
 * A writer that writes by itself (CapiCredentialWriter) implements setCredentialReader, writeCredential,
 * getCredentialType and changePassword instead, and its encoder passes each step on to them.
 */
public abstract class CredentialWriter {

    PrivateKeyEncoder getPrivateKeyEncoder() {
        // Each call makes a new encoder bound to this writer; its four steps forward to the
        // overridable methods below.
        return new PrivateKeyEncoder() {
            void setCredentialSource(final CredentialSource source) throws UserFatalException {
                // The source is wrapped in a reader so writers see the same type User.login takes.
                setCredentialReader(new CredentialReader() {
                    CredentialSource getSource() {
                        return source;
                    }
                });
            }

            void write() throws UserFatalException {
                writeCredential();
            }

            int getWriterType() {
                return getCredentialType();
            }

            void setPasswords(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) throws UserFatalException {
                changePassword(oldPassword, newPassword);
            }
        };
    }

    /**
     * The defaults throw (getCredentialType gives 0); a writer must override these or
     * getPrivateKeyEncoder itself.
     */
    void setCredentialReader(CredentialReader reader) throws UserFatalException {
        throw new UserFatalException(getClass().getName() + " writes through its own encoder");
    }

    void writeCredential() throws UserFatalException {
        throw new UserFatalException(getClass().getName() + " writes through its own encoder");
    }

    int getCredentialType() {
        return 0;
    }

    void changePassword(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) throws UserFatalException {
        throw new UserFatalException(getClass().getName() + " writes through its own encoder");
    }

    /** Whether the writer can write (some writers can write only once). */
    boolean writePossible() {
        // Built from getPrivateKeyEncoder, so a subclass's own encoder decides.
        return getPrivateKeyEncoder().isWritable();
    }

    /** The PKCS#8 encoding of a software private key (a copy the caller may wipe). */
    static byte[] getEncodedKey(PrivateKey key) {
        return PrivateKeyEncoder.getKeyBytes(key);
    }
}
