package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.security.KeyException;
import java.security.cert.CertificateException;

/**
 * A digital identity created (initialization) or recovered (key recovery) at the Security Manager with
 * a reference number and an authorization code. Login runs the general message, which gives the client
 * settings whose password rules the new password must follow, then the initialization or recovery.
 * DigitalIdentity.login then writes the identity with the user's credential writer and confirms it to
 * the Security Manager (confirmCreate), or reports why it could not be written (reportFailure).
 */
class LegacyCredential extends CredentialSource {

    private final AuthorizationCode authorizationCode;
    /** Whether the identity is recovered (the user has keys at the Security Manager already), not created. */
    final boolean legacy;
    private EntrustPKIXCMPv1 session;
    /** The session as a token sees it: where key pairs are generated, and its protocol mode. */
    final TokenStore tokenStore = new TokenStore();

    LegacyCredential(AuthorizationCode authorizationCode, boolean recover) {
        this.authorizationCode = authorizationCode;
        this.legacy = recover;
    }

    /** A creation or (legacy) a recovery whose store has a password of its own, kept until login. */
    LegacyCredential(SecureStringBuffer password, AuthorizationCode authorizationCode, boolean legacy) {
        this(authorizationCode, legacy);
        // The password is kept from construction. completeCreate sets it again with the password
        // that login receives.
        setPassword(password);
    }

    final class TokenStore {

        /** The user's key pairs are generated on the token (after beginCreate). */
        void setTokenCredentials(KeyGenerationUtil credentials) {
            // session is null until beginCreate runs, so an earlier call throws
            // NullPointerException.
            session.setKeyGenerator(credentials);
        }

        /** The session's protocol mode: EntrustPKIXCMPv1.extendedMode (7) when it takes the policy extensions. */
        int getVersion() {
            // Also needs beginCreate first, since session is null before it.
            return session.mode;
        }
    }

    void login(User user, SecureStringBuffer password)
        throws CertificateException, UserBadPasswordException, UserFatalException {
        // The checks run before user is stored, so a rejected user leaves this credential unbound.
        checkUser(user);
        this.user = user;
        // beginCreate must run first. It opens the session and applies the password rules that
        // completeCreate's password must already meet.
        beginCreate(password);
        completeCreate(password);
    }

    void bindUser(User user) {
        this.user = user;
    }

    /** The user needs a connection to the Security Manager and a credential writer. */
    void checkUser(User user) throws UserFatalException {
        if (user.getManagerTransport() == null)
            throw new UserFatalException("A connection to the Security Manager is required to create or recover a user");
        if (user.getCredentialWriter() == null)
            throw new UserFatalException("A credential-writer is required to create or recover a user");
    }

    /** The general message: the client settings become the user's; the password must follow their rules. */
    void beginCreate(SecureStringBuffer password)
        throws CertificateException, UserBadPasswordException, UserFatalException {
        try {
            // The reference number and the authorization code each go in a fresh
            // SecureStringBuffer.
            session = EntrustPKIXCMPv1.createSession(user.getManagerTransport(),
                new SecureStringBuffer(authorizationCode.getReferenceNumber()),
                new SecureStringBuffer(authorizationCode.getAuthorizationCode()));
        } catch (EntrustPKIXCMPException e) {
            throw new UserFatalException("The Security Manager did not accept the reference number and authorization code", e);
        }
        ClientSettings settings = session.getClientSettings();
        // With no settings from the Security Manager, the user's current client settings and their
        // password rules apply.
        if (settings != null) {
            user.getClientSettings().init(settings);
            settings.updateUserPolicyCertCache(user);
        }
        // This check runs after the new settings are taken, so their rules are the ones applied,
        // before any initialization or recovery.
        user.getClientSettings().getPasswordRuleTester().validatePassword(password);
    }

    /** The initialization or key recovery: the identity store of the keys and certificates it returns. */
    void completeCreate(SecureStringBuffer password) throws UserFatalException {
        try {
            if (legacy)
                session.performKeyRecovery();
            else
                session.performInitialization();
        } catch (EntrustPKIXCMPException e) {
            throw new UserFatalException(legacy ? "The user could not be recovered" : "The user could not be created", e);
        }
        try {
            // The store marks older key infos used and records the CA certificate and the policy
            // from the session.
            identityStore = new IdentityStore(session, password);
        } catch (KeyException e) {
            UserFatalException exception = new UserFatalException("Unable to protect the user's private-keys in memory", e);
            // The Security Manager is told of the failure before the exception propagates.
            session.sendErrorMessage(exception.getMessageChain());
            throw exception;
        }
        // The password is kept only once the store exists.
        setPassword(password);
    }

    /** The certificate type policy of the Security Manager, null if it sends none. */
    EntrustCertTypeSettings getCertTypeSettings() {
        return session.getCertTypeSettings();
    }

    /** Confirms the written identity to the Security Manager, which then keeps the certificates. */
    void confirmCreate() throws UserFatalException {
        try {
            session.sendConfirmation();
        } catch (EntrustPKIXCMPException e) {
            throw new UserFatalException("The Security Manager did not take the confirmation", e);
        }
    }

    /** Tells the Security Manager why the identity could not be completed; it drops the certificates. */
    void reportFailure(String messages) {
        session.sendErrorMessage(messages);
    }

    int getCredentialType() {
        // Type 10 for a recovery, 8 for a creation.
        return legacy ? 10 : 8;
    }

    boolean isNewIdentity() {
        return true;
    }

    /** Destroys the keys of a creation that failed. */
    void releaseResources() {
        // If completeCreate failed before the store was built, there are no keys to destroy.
        if (identityStore != null)
            identityStore.wipe();
    }
}
