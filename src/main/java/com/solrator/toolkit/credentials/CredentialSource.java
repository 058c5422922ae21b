package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.FileNotFoundException;
import java.security.cert.CertificateException;

/**
 * Where a digital identity comes from (a PKCS#12 file, a profile, a token, the Security Manager): login
 * reads or creates its IdentityStore for a user and a password, which the source keeps for the writers.
 */
abstract class CredentialSource {

    /**
     * clear resets identityStore but leaves user and seed as they are.
     */
    User user;
    IdentityStore identityStore;
    /** The encoded password record a store without one starts from (null: an empty record). */
    byte[] seed;
    /**
     * Held as a private copy made by setPassword; clear wipes it.
     */
    private SecureStringBuffer password;

    /** Reads (or creates) the identity store of the user; the password opens it. */
    abstract void login(User user, SecureStringBuffer password)
        throws CertificateException, UserBadPasswordException, UserFatalException;

    /**
     * The check of the password after login: by default it must follow the password rules of the
     * user's client settings. Sources whose password is not a user password override it.
     */
    void verifyUser(User user, SecureStringBuffer password)
        throws CertificateException, UserBadPasswordException, UserFatalException {
        // Throws whatever the rule tester raises for a password that breaks the rules; nothing is
        // read or written here.
        user.getClientSettings().getPasswordRuleTester().validatePassword(password);
    }

    /** The kind of store: 7 a PKCS#12 file, 8 created and 10 recovered at the Security Manager, ... */
    abstract int getCredentialType();

    /** The source the identity was read from; a source that wraps another gives that one. */
    CredentialSource getSource() {
        return this;
    }

    IdentityStore getIdentityStore() {
        return identityStore;
    }

    User getUser() {
        return user;
    }

    SecureStringBuffer getPassword() {
        return password;
    }

    /** Keeps a copy: callers wipe their buffers (RoamingUser.changePassword wipes the new password's). */
    void setPassword(SecureStringBuffer password) {
        this.password = password == null ? null : new SecureStringBuffer(password);
    }

    /** Whether the store is protected by the password. */
    boolean isEncrypted() {
        // The defaults below describe an encrypted, ready, existing, written store; subclasses
        // override those that differ.
        return true;
    }

    /** Whether the store can be read now. */
    boolean isReady() {
        return true;
    }

    /** Whether the identity is created or recovered now (DigitalIdentity writes and confirms it). */
    boolean isNewIdentity() {
        return false;
    }

    /** Whether the identity comes from a single login service: it is never written. */
    boolean isSingleLogin() {
        return false;
    }

    /** Writes the source's own file again after login, where it keeps one. */
    void saveToFile() throws FileNotFoundException, UserFatalException {
    }

    /** Forgets the password and the identity store. */
    void clear() {
        // Wiped before the reference is dropped so the characters are overwritten, not left for
        // garbage collection; a second clear finds null and does nothing more.
        if (password != null)
            password.wipe();
        password = null;
        identityStore = null;
    }
}
