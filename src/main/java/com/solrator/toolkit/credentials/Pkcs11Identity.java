/*
 * Builds a user's digital identity on a PKCS#11 (Cryptoki) token slot and then exposes the token
 * session, library connection and signing key details to callers. One of the two package
 * constructors chooses the password scheme and stores transient passwords, which login consumes
 * and wipes whatever the outcome. login opens two sessions, hands the resulting token credentials
 * to the inherited token store and completes creation. It then registers a logout listener for the
 * kept session and copies the certified signing key entries. releaseResources destroys those
 * copies.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Inherits the creation steps (checkUser, bindUser, beginCreate, completeCreate) and the
 * tokenStore and identityStore state from LegacyCredential. Most getters only return values that
 * login sets, so they read as zero or null before a successful login.
 */
class Pkcs11Identity extends LegacyCredential implements ProfileInfo {

    /**
     * Set only at the end of a successful login: 3 by default, or 4 when the token store version
     * is 7 or more.
     */
    private int entrustProfileVersion;

    // constructor for new token
    Pkcs11Identity(SecureStringBuffer tokenCryptokiPassword, AuthorizationCode authorizationCode,
            PKCS11LibraryConnection libraryConnection, long slot,
            SecureStringBuffer logonPassword, String legacyLabel, boolean legacy) {
        // Legacy-label variant: the logon password goes into tokenPassword and no keyPassword is
        // set. The non-null tokenLabel is later passed to openCredentials as true.
        this(tokenCryptokiPassword, authorizationCode, libraryConnection, slot, legacy);
        tokenPassword = logonPassword;
        tokenLabel = legacyLabel;
    }


    // constructor for new token
    Pkcs11Identity(SecureStringBuffer tokenCryptokiPassword, AuthorizationCode authorizationCode,
            PKCS11LibraryConnection libraryConnection, long slot,
            SecureStringBuffer soPassword, SecureStringBuffer userPassword, boolean legacy) {
        // Variant with a security-officer password and a user password, which login passes to
        // openSessions as tokenPassword and keyPassword. tokenLabel stays null here, so
        // openCredentials receives false.
        this(tokenCryptokiPassword, authorizationCode, libraryConnection, slot, legacy);
        tokenPassword = soPassword;
        keyPassword = userPassword;
    }
    
    private Pkcs11Identity(SecureStringBuffer tokenCryptokiPassword, AuthorizationCode authorizationCode,
            PKCS11LibraryConnection libraryConnection, long slot, boolean legacy) {
        super(tokenCryptokiPassword, authorizationCode, legacy);
        slotId = slot;
        libraryConnection_ = libraryConnection;
        // CA certificates start out non-public until setPublicCACerts changes this.
        publicCACerts = false;
    }

    // section: APPLICATION INTERFACE 

    public int getEntrustProfileVersion() {
        return entrustProfileVersion;
    }

    public List getAPFKeyInfo() {
        return apfKeyInfo_;
    }

    public boolean isPublicCACerts() {
        return publicCACerts;
    }

    public boolean isPublicUserCerts() {
        return publicUserCerts;
    }

    public long getSlotId() {
        return slotId;
    }

    public long getSessionHandle() {
        return sessionHandle;
    }

    public JNIPKCS11 getJNIP11() {
        return jniP11_;
    }

    public PKCS11LibraryConnection getP11LibConn() {
        return libraryConnection_;
    }

    // section: CREDENTIALS-PKCS11
    
    int getCredentialType() {
        // Returns 4 for legacy identities and 5 otherwise.
        int profileVersion = 5;
        if (legacy) {
            profileVersion = 4;
        }
        return profileVersion;
    }

    public final void setPublicCACerts(boolean isPublic) {
        publicCACerts = isPublic;
    }

    void setDeletionMechanism(TokenDeletionMechanism mechanism) {
        deletionMechanism = mechanism;
    }

    /**
     * Destroys each copied key, skipping null entries. It removes every entry through the
     * iterator, so the list is left empty rather than null. It also runs when login fails inside
     * the token step.
     */
    void releaseResources() {
        super.releaseResources();
        if (apfKeyInfo_ != null) {
            Iterator i = apfKeyInfo_.iterator();
            while (i.hasNext()) {
                CmpSigningKeyInfo keyInfo = (CmpSigningKeyInfo) i.next();
                if (keyInfo != null) {
                    keyInfo.destroyKey();
                }
                i.remove();
            }
        }
    }

    void login(User user, SecureStringBuffer logonPassword) throws UserBadPasswordException,
            CertificateException, UserFatalException {
        try {
            checkUser(user);
            this.user = user;

            PrivateKeyEncoder writer = user.getCredentialWriter().getPrivateKeyEncoder();
            // Only writer type 2 is accepted. Any other writer fails before a session is opened.
            if (writer.getWriterType() != 2) {
                throw new UserFatalException(
                        "When an Entrust Digital Identity is be created/recovered on a Cryptoki device, a TokenWriter must be used");
            }

            // The writer is pointed at this identity before binding, so key encoding during
            // creation can reach the token session set up below.
            writer.setCredentialSource(this);
            bindUser(user);

            publicUserCerts = user.getClientSettings().getPublicTokenCerts();

            // beginCreate and completeCreate bracket the token work. A failure between them takes
            // the cleanup path below.
            beginCreate(logonPassword);

            long logonSessionHandle = 0;
            try {
                jniP11_ = libraryConnection_.getJNIPKCS11();

                // openSessions returns two handles. Element 0 is kept for the lifetime of the
                // identity, and element 1 is used only during creation.
                long[] sessionHandles = TokenCredentials.openSessions(jniP11_, slotId,
                    logonPassword, tokenPassword, keyPassword, tokenLabel);

                sessionHandle = sessionHandles[0];
                logonSessionHandle = sessionHandles[1];

                TokenCredentials tokenCredentials = TokenCredentials.openCredentials(
                        libraryConnection_, jniP11_, slotId, sessionHandle, logonSessionHandle,
                        tokenLabel != null,
                        deletionMechanism);
                tokenStore.setTokenCredentials(tokenCredentials);

                // completeCreate runs after the token credentials are installed in tokenStore,
                // because it relies on them.
                completeCreate(logonPassword);
            } catch (Exception e) {
                try {
                    // Cleanup errors are swallowed so that the original exception is the one
                    // wrapped and thrown. The logon handle may still be 0 if openSessions failed.
                    jniP11_.logout(logonSessionHandle);
                } catch (Exception e2) {
                }

                try {
                    jniP11_.closeSession(sessionHandle);
                } catch (Exception e2) {
                }

                releaseResources();
                throw new UserFatalException(
                        "An error occured while creating/recovering an Entrust Digital Identity on a Cryptoki device", e);
            } finally {
                try {
                    // Runs on success and on failure, so the logon session never outlives login.
                    // On success only sessionHandle stays open.
                    jniP11_.closeSession(logonSessionHandle);
                } catch (Exception e2) {
                }
            }
        } finally {
            // The passwords are wiped and cleared on every exit, including early failures such as
            // checkUser or the writer-type check. A second login therefore passes null passwords
            // to openSessions.
            if (tokenPassword != null) {
                tokenPassword.wipe();
                tokenPassword = null;
            }
            if (keyPassword != null) {
                keyPassword.wipe();
                keyPassword = null;
            }
        }

        entrustProfileVersion = 3;
        // Reads the token store version that completeCreate established. For example, store
        // version 6 gives 3 and store version 7 gives 4.
        if (tokenStore.getVersion() >= 7) {
            entrustProfileVersion = 4;
        }

        // The listener is given the kept session handle, so the session left open by login is tied
        // to the user's logout.
        LogoutListener listener = new LogoutListener(
            libraryConnection_, slotId, sessionHandle, false);
        user.addLogoutListener(listener);

        // A new list replaces any earlier one without releasing it. The copies are independent
        // CmpSigningKeyInfo objects, and releaseResources destroys them.
        apfKeyInfo_ = new ArrayList<CmpSigningKeyInfo>();
        Iterator infoListIter = identityStore.getKeyInfos().iterator();
        while (infoListIter.hasNext()) {
            try {
                CmpSigningKeyInfo keyInfo = (CmpSigningKeyInfo) infoListIter.next();
                // Only entries holding a CertifiedPrivateKey are copied
                com.solrator.toolkit.security.provider.CertifiedPrivateKey key = (com.solrator.toolkit.security.provider.CertifiedPrivateKey) keyInfo.getKey();
                apfKeyInfo_.add(new CmpSigningKeyInfo(keyInfo));
            } catch (ClassCastException cce) {
                continue;
            }
        }
    }

    void onCreateComplete(User user, SecureStringBuffer logonPassword) {
    }

    // Fields
    private long slotId;

    private String tokenLabel;

    private boolean publicUserCerts;

    private boolean publicCACerts;

    private PKCS11LibraryConnection libraryConnection_;

    // -- Other state that is established during create/recovery
    private JNIPKCS11 jniP11_;

    private long sessionHandle;

    private TokenDeletionMechanism deletionMechanism;

    private List apfKeyInfo_;

    // -- other state (transient)
    private SecureStringBuffer tokenPassword, keyPassword;

}
