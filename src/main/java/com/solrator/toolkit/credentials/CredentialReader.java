package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.cert.CertificateException;

/**
 * What User.login reads a digital identity with (PKCS12Reader, CredentialCreator, CredentialRecoverer,
 * ...): a public handle on a CredentialSource.
 */
public abstract class CredentialReader {

    abstract CredentialSource getSource();

    /** Checks the password the user logged in with, as the source requires. */
    void checkPwd(User user, SecureStringBuffer password)
        throws CertificateException, UserBadPasswordException, UserFatalException {
        // Delegates to the source, so the check depends on it: the default applies the user's
        // password rules, and some sources override it.
        getSource().verifyUser(user, password);
    }
}
