package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.PrivateKey;

/**
 * Writes the identity store of a credential source (its keys, certificates and password) in one format.
 */
abstract class PrivateKeyEncoder {

    /** The source whose identity is written next; a writer refuses sources it cannot write. */
    abstract void setCredentialSource(CredentialSource source) throws UserFatalException;

    abstract void write() throws UserFatalException;

    /** Writes the identity and whatever else the writer keeps beside it. */
    void commit() throws UserFatalException {
        // The default only writes. Writers that keep more beside the identity override this.
        write();
    }

    /** The format: 4 PKCS#12, 2 token, ... */
    abstract int getWriterType();

    /** Whether the identity has been written. */
    boolean isWritten() {
        // The default is never written, so a writer that does not override this stays writable.
        return false;
    }

    /** Whether the writer can write (again). */
    boolean isWritable() {
        return !isWritten();
    }

    /** The password of the written store changes from oldPassword to newPassword. */
    abstract void setPasswords(SecureStringBuffer oldPassword, SecureStringBuffer newPassword)
        throws UserBadPasswordException, UserFatalException;

    /** Whether a new password need not follow the password rules of the client settings. */
    boolean isPasswordRuleExempt() {
        return false;
    }

    /** Where new key pairs are generated for the store; null: in software by the CMP client. */
    KeyGenerationUtil openKeyGenerationSession() throws UserFatalException {
        // The default null means keys are generated in software.
        return null;
    }

    /** Ends a write and frees what the writer held for it. */
    void release() {
    }

    /** The PKCS#8 encoding of a software private key. */
    static byte[] getKeyBytes(PrivateKey key) {
        // A key that does not support encoding returns null here.
        return key.getEncoded();
    }
}
