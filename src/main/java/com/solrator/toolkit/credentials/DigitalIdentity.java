/*
 * Holds one user's logged-on credential set and keeps its keys and certificates current. login
 * reads an IdentityStore through the user's CredentialReader, anchors a CertVerifier at the root
 * CA, feeds CA certificates into the shared CertificateGraph and, for most existing identities,
 * starts key management. Key management marks current entries with event reasons (expired,
 * revoked, nearExpired, defnUpdate, forceUpdate, dnChange, other), then either updates keys
 * directly (performKeyManagement) or synchronizes with the manager over a CMP session
 * (synchronizeWithManager). Most changes are built on a trial copy of the store, committed into
 * the live store, written through the writer's PrivateKeyEncoder and confirmed to the manager.
 * Each step reports through string flags in the shared UserStatus, and key getters hand out keys
 * through toConfinedKey.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustReqReason;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.exceptions.UserRecoverException;
import com.solrator.toolkit.security.provider.ConfinedKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;
import com.solrator.toolkit.x509.policies.PasswordRuleTester;
import com.solrator.toolkit.x509.testlets.ExtensionTester;
import com.solrator.toolkit.x509.testlets.ExtensionTestlet;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.PrivateKeyUsagePeriod;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;

/**
 * Stateful: most public methods dereference identityStore and so need login to have run first.
 */
public final class DigitalIdentity {

    /**
     * Set by login; supplies the credential reader and writer, directory, manager transport and
     * client settings that nearly every method reads.
     */
    private User user;
    /**
     * Live store taken from the credential source during login; trial copies are committed back
     * into it, and logout wipes it.
     */
    private IdentityStore identityStore;
    /**
     * Flags accumulated across calls; getUserStatus hands out this same object, so callers see
     * later additions and removals.
     */
    private UserStatus status = new UserStatus();
    /**
     * Certificate-type policy used to look up certificate definitions; while null,
     * findCertDefnSettings yields null and definition-based checks are skipped. It is built lazily
     * by ensureClientSettings or needsKeyManagement, taken from a new source at login, and
     * replaced after manager sessions.
     */
    private EntrustCertTypeSettings typeSettings;

    /**
     * Built in login from the root certificate; isRevoked and selectSigningEntry depend on it, so
     * they need login to have passed the root check.
     */
    private CertVerifier certVerifier;
    /**
     * Becomes true only as login's last step; an exception earlier in login leaves it false.
     */
    private boolean loggedOn;

    /**
     * Definition id given by applyDefinitionTypes to entries whose usage is neither Verification
     * nor Encryption.
     */
    private static final EntrustCertInfoId unknownCertInfoId;

    /**
     * Grace period that checkCertificatePublished adds to the recorded certificate time, which it
     * compares in seconds.
     */
    private static final int secondsPerDay = 86400;
    /**
     * Extension whose presence in the verification certificate makes missing client policy
     * settings fatal in ensureClientSettings.
     */
    private static final ObjectID policyOid = new ObjectID("2.16.840.1.114027.30.2");
    /**
     * Certificate policy identifier searched by hasEntrustPolicy; finding it lets allowsLogin
     * answer true.
     */
    private static final ObjectID entrustPolicyOid = new ObjectID("1.2.840.113533.7.75.3");

    /**
     * Share of the certificate lifetime kept by isNearExpiry when there is no private-key usage
     * period and the key-usage test passes: a 1000-day certificate is treated as ending after 700
     * days.
     */
    private static final double renewalFraction = 0.7;
    /**
     * Default point, as a share of the usable period, for isNearExpiry's proportional threshold
     * when no definition percentage applies.
     */
    private static final double defaultRolloverFraction = 0.5;
    /**
     * 8,640,000,000 ms; the L suffixes keep the product in long arithmetic, since it exceeds the
     * int range. isNearExpiry subtracts it from the end of the usable period.
     */
    private static final long hundredDaysMillis = 100L * 86400L * 1000L;

    static {
        unknownCertInfoId = new EntrustCertInfoId("Unknown", BigInteger.ZERO);
    }

    /**
     * Order matters: the source logs in and yields the store, the store's keys go to the directory
     * and transport, the identity is either written (new) or checked (existing), the root and
     * verifier are set up, CA certificates are loaded and validated, the source may be saved, and
     * key management runs last. Password problems on an existing identity become status flags, not
     * exceptions; recover exceptions from key management propagate while other key-management
     * failures are swallowed so login still completes.
     */
    public void login(CredentialReader reader, User newUser, SecureStringBuffer password, boolean replicateCaCertificates) throws CertificateException, UserBadPasswordException, UserFatalException {
        // Both fields must be set before any helper runs, since helpers read them rather than
        // parameters.
        user = newUser;
        CredentialSource source = reader.getSource();
        source.login(newUser, password);
        identityStore = source.getIdentityStore();

        // Online users pass their current verification certificate, CA certificate and confined
        // signing key to the directory and the manager transport; either may be absent and is then
        // skipped.
        if (user.isOnline()) {
            X509Certificate verificationCertificate = getVerificationCertificate();
            PrivateKey signingKey = getSigningKey();
            X509Certificate caCertificate = identityStore.getCaCertificate();
            LdapDirectory directory = user.getDirectory();
            if (directory != null) {
                directory.setClientCredentials(verificationCertificate, caCertificate, signingKey);
            }

            ManagerTransport transport = user.getManagerTransport();
            if (transport != null) {
                transport.setClientCredentials(verificationCertificate, caCertificate, signingKey);
            }
        }

        // A new identity must come from a LegacyCredential (the cast fails otherwise); it takes
        // its type settings from that source and is written through the encoder.
        if (source.isNewIdentity()) {
            LegacyCredential legacySource = (LegacyCredential) source;
            typeSettings = legacySource.getCertTypeSettings();
            PrivateKeyEncoder encoder = user.getCredentialWriter().getPrivateKeyEncoder();
            encoder.setCredentialSource(source);
            try {
                // confirmCreate runs only after a successful write; a fatal write error is
                // reported to the source with its message chain and rethrown, and the encoder is
                // released on every path.
                encoder.commit();
                legacySource.confirmCreate();
            } catch (UserFatalException ex) {
                legacySource.reportFailure(ex.getMessageChain());
                throw ex;
            } finally {
                encoder.release();
            }
        } else {
            // Fetching the rules first also runs ensureClientSettings, which can build client and
            // type settings before anything below needs them.
            PasswordRuleTester rules = ensureClientSettings().getPasswordRuleTester();
            try {
                // A failed check only records PASSWORD_NOT_VALID; login goes on.
                reader.checkPwd(newUser, password);
            } catch (UserBadPasswordException ex) {
                status.addStatus("PASSWORD_NOT_VALID", ex.getMessage());
            }
            PasswordRecord pwdRecord = identityStore.getPasswordRecord();
            // Expiry is tested only when the store keeps a password record, and an expired
            // password likewise becomes the PASSWORD_EXPIRED flag.
            if (pwdRecord != null) {
                try {
                    rules.assertNotExpired(pwdRecord.getPasswordDay());
                } catch (UserBadPasswordException ex) {
                    status.addStatus("PASSWORD_EXPIRED", ex.getMessage());
                }
            }
            // Compares stored CA certificates with the client settings and may replace them in the
            // store.
            checkCaCertificates(replicateCaCertificates);
        }

        // The root is the stored root CA or, failing that, a self-signed issuing CA; a root that
        // is not self-signed aborts login.
        X509Certificate rootCaCertificate = getRootCertificate();
        if (!rootCaCertificate.isSelfSigned()) {
            throw new UserFatalException("The Root CA certificate must be self-signed");
        }
        certVerifier = new CertVerifier(rootCaCertificate, newUser.getDirectory(), newUser.getClientSettings());

        X509Certificate issuingCa = identityStore.getCaCertificate();
        // The issuing CA goes into the shared graph only when a separate root is stored; the
        // stored CA list is added whenever it exists.
        boolean useRootCa = identityStore.getRootCaCertificate() != null;
        if (useRootCa) {
            CertificateGraph.Graph().addCertificate(issuingCa);
        }

        List allCertCache = identityStore.getCaCertificates();
        if (allCertCache != null) {
            for (Iterator i = allCertCache.iterator(); i.hasNext();) {
                CertificateGraph.Graph().addCertificate((X509Certificate) i.next());
            }
        }

        // Testlets are keyed by ObjectID with ExtensionTestlet values; other types fail the casts.
        // Each is registered on the verifier's tester so later validations apply it.
        Hashtable extensionTestlets = newUser.getExtensionTestlets();
        if (extensionTestlets != null && !extensionTestlets.isEmpty()) {
            ExtensionTester extensionTester = certVerifier.getExtensionTester();
            for (Iterator k = extensionTestlets.entrySet().iterator(); k.hasNext();) {
                Map.Entry entry = (Map.Entry) k.next();
                extensionTester.addTestlet((ExtensionTestlet) entry.getValue(), (ObjectID) entry.getKey());
            }

        }

        // Only existing identities with a stored root validate the issuing CA, and a
        // CertificationException is rethrown as CertificateException carrying its message.
        if (!source.isNewIdentity() && useRootCa) {
            try {
                certVerifier.getCertificateStore().validate(issuingCa);
            } catch (CertificationException ex) {
                throw new CertificateException((new StringBuffer()).append("The CA certificate is not valid: ").append(ex.getMessage()).toString());
            }
        }

        // Saving is attempted only when allowsLogin agrees, and a failure merely records
        // UAL_UPDATE_FAILED.
        if (allowsLogin(source)) {
            try {
                source.saveToFile();
            } catch (Exception ex) {
                status.addStatus("UAL_UPDATE_FAILED", ex.getMessage());
            }
        }

        // Key management is skipped for new identities, single-login sources and credential type
        // 11; reasons are cleared first so marks from an earlier run do not carry over.
        if (!source.isNewIdentity() && !source.isSingleLogin() && source.getCredentialType() != 11) {
            clearEventReasons();
            try {
                // Passing true enables the at-login route for a V2 upgrade; only recover
                // exceptions end the login, while the empty catches let it finish with the failure
                // already flagged by runKeyManagement.
                runKeyManagement(true);
            } catch (UserRecoverException ex) {
                throw ex;
            } catch (UserKeyManagementException ex) {
            } catch (UserFatalException ex) {
            }
        }
        loggedOn = true;
    }

    /**
     * Public entry that completes moving the user to a new manager; all work is in runUserExport.
     */
    public void completeUserExport(ManagerTransport transport) throws UserRecoverException, UserFatalException, UserKeyManagementException {
        runUserExport(transport);
    }

    /**
     * Needs a writable credential writer and a user in the importkr state. It signs with a key
     * from the current store, recovers keys through performKeyRecovery, builds a fresh
     * IdentityStore from the session, commits it into the live store, refreshes client and type
     * settings, writes the identity and then confirms to the manager. A write failure sends an
     * error message before throwing UserRecoverException; a confirmation failure also throws
     * UserRecoverException.
     */
    private void runUserExport(ManagerTransport transport) throws UserRecoverException, UserFatalException, UserKeyManagementException {
        PrivateKeyEncoder keyEncoder = null;
        try {
            // Any problem here, including a missing reader, becomes a 'not possible'
            // UserKeyManagementException before any network traffic.
            CredentialWriter credentialWriter = user.getCredentialWriter();
            if (credentialWriter == null) {
                throw new UserKeyManagementException("A credential-writer is required");
            }
            if (!credentialWriter.writePossible()) {
                throw new UserKeyManagementException("The specified credential-writer cannot do a write operation (some credential-writers can only write once)");
            }
            keyEncoder = credentialWriter.getPrivateKeyEncoder();

            CredentialReader credentialReader = user.getCredentialReader();
            CredentialSource credentialSource = credentialReader.getSource();
            keyEncoder.setCredentialSource(credentialSource);
        } catch (Exception ex) {
            throw new UserKeyManagementException("Completion of user export is not possible", ex);
        }

        CmpSession cmpSession = new CmpSession(transport);
        try {
            // The first signing key is chosen without definition policy; the second choice, before
            // recovery, applies the settings the session returns.
            CmpSigningKeyInfo cmpSigningInfo = selectSigningEntry(identityStore, false, typeSettings);

            try {
                final Name identityStoreUserDN = identityStore.getUserDN();
                final Name identityStoreUserCaDN = (Name) identityStore.getCaCertificate().getSubjectDN();

                cmpSession.startInitializedSession(cmpSigningInfo, certVerifier, identityStoreUserDN, identityStoreUserCaDN, null);
            } catch (EntrustPKIXCMPException ex) {
                // The key-management exception thrown next is caught by the outer catch and
                // rewrapped as UserFatalException, so callers see a fatal failure after
                // USER_IS_DEACTIVATED may have been flagged.
                reportDisabledUser(ex);
                throw new UserKeyManagementException("An error occurred while retrieving event information from the Security Manager", ex);
            }
        } catch (Exception ex) {
            throw new UserFatalException("Completion of user export failed", ex);
        }

        EntrustEventInfo eventInfo = cmpSession.getEventInfo();
        EntrustState userState = eventInfo.getState();
        if (!EntrustState.importkr.equals(userState)) {
            throw new UserKeyManagementException("Completion of user export is not possible: The user must be in the 'import key recovery' state");
        }

        try {
            // Keys generated during recovery come from the encoder's key-generation session.
            cmpSession.setKeyGenerator(keyEncoder.openKeyGenerationSession());
        } catch (UserFatalException ex) {
            throw new UserKeyManagementException("Completion of user export is not possible", ex);
        }

        EntrustCertTypeSettings newTypeSettings = cmpSession.getCertTypeSettings();
        try {
            CmpSigningKeyInfo cmpSigningInfo = selectSigningEntry(identityStore, true, newTypeSettings);
            try {
                cmpSession.performKeyRecovery(cmpSigningInfo);
            } catch (EntrustPKIXCMPException ex) {
                reportDisabledUser(ex);
                throw new UserFatalException("An error occurred while recovering the user's keys and certificates", ex);
            }
        } catch (Exception ex) {
            throw new UserFatalException("Completion of user export failed", ex);
        }

        IdentityStore newIdentityStore = null;
        try {
            // The recovered store is protected with the source's current password; a KeyException
            // is fatal before anything is committed.
            newIdentityStore = new IdentityStore(cmpSession, user.getCredentialReader().getSource().getPassword());
        } catch (KeyException ex) {
            throw new UserFatalException("Completion of user export failed: Unable to protect the user's private-keys in memory", ex);
        }

        // From here the live store holds the recovered keys even if the write or confirmation
        // below fails.
        identityStore.commit(newIdentityStore);

        ClientSettings newClientSettings = cmpSession.getClientSettings();
        // The user's client settings are overwritten in place and the policy-certificate cache
        // refreshed from the new settings.
        user.getClientSettings().init(newClientSettings);
        newClientSettings.updateUserPolicyCertCache(user);

        typeSettings = newTypeSettings;
        if (typeSettings != null) {
            typeSettings.updateUserPolicyCertCache(user);
        }

        try {
            // Writing precedes confirmation; on failure the manager is told through
            // sendErrorMessage before the recover exception is thrown.
            keyEncoder.commit();
        } catch (UserFatalException ex) {
            UserRecoverException recoverException = new UserRecoverException("Completion of user export failed: An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", ex);
            String messages = recoverException.getMessageChain();
            cmpSession.sendErrorMessage(messages);
            throw recoverException;
        }

        try {
            cmpSession.sendConfirmation();
        } catch (EntrustPKIXCMPException ex) {
            throw new UserRecoverException("Completion of user export failed: An error occurred while confirming the key-management operation with the Security Manager; the user keys/certificate will be revoked by the Security Manager and the user may need to be recovered", ex);
        }
        // Release happens only on the success path.
        keyEncoder.release();

        // Old key-management flags are cleared from this object; the completion flag goes to the
        // status object the user supplies.
        resetStatusFlags();
        UserStatus userStatus = user.getStatus();
        userStatus.addStatus("USER_EXPORT_COMPLETED", "The user export has been completed; the user now exists in the active state on a new Security Manager");
    }

    /**
     * Clears stored event reasons so only this run's checks decide what is updated, then runs key
     * management outside the login route.
     */
    public void doRequiredKeyManagement() throws UserRecoverException, UserFatalException, UserKeyManagementException {
        clearEventReasons();
        runKeyManagement(false);
    }

    /**
     * Marks the given certificates for update with reason 'other' and runs key management; see
     * applyCertificateUpdates.
     */
    public void updateUserKeysAndCerts(X509Certificate[] updateCertList) throws UserRecoverException, UserKeyManagementException, UserFatalException {
        applyCertificateUpdates(updateCertList);
    }

    /**
     * Marks every current entry for update and runs key management.
     */
    public void updateAllUserKeysAndCerts() throws UserRecoverException, UserKeyManagementException, UserFatalException {
        markAllForUpdate();
    }

    /**
     * Returns certificates whose update reason, recomputed now by determineReason, is non-null;
     * stored event reasons are not consulted. An empty array means none.
     */
    public X509Certificate[] isUserKeyUpdatesRequired() {
        return getUpdateRequiredCerts();
    }

    /**
     * Null when the certificate is not in the store, is superseded, or needs nothing.
     */
    public EntrustEventReason isUserKeyUpdateRequired(X509Certificate certificate) {
        return getCertUpdateReason(certificate);
    }

    public boolean isUserKeyUpdateRequired() {
        return hasUpdateRequired();
    }

    /**
     * Returns the live object, not a copy.
     */
    public UserStatus getUserStatus() {
        return status;
    }

    /**
     * Needs a prior login, as identityStore is dereferenced.
     */
    public void logout() {
        loggedOn = false;
        identityStore.wipe();
    }

    /**
     * Writes the current identity through the writer's encoder; single-login sources and a missing
     * writer are refused before any write, and the encoder is released even when commit throws.
     */
    public void write() throws UserFatalException {
        CredentialReader credentialReader = user.getCredentialReader();
        CredentialSource credentialSource = credentialReader.getSource();

        CredentialWriter credentialWriter = user.getCredentialWriter();

        if (credentialSource.isSingleLogin()) {
            throw new UserFatalException("A Digital Identity write operation is not possible using Entrust Single Login");
        }

        if (credentialWriter == null) {
            throw new UserFatalException("In order for the Digital Identity to be written, a credential-writer is required");
        }

        PrivateKeyEncoder keyEncoder = credentialWriter.getPrivateKeyEncoder();
        keyEncoder.setCredentialSource(credentialSource);
        try {
            keyEncoder.commit();
        } finally {
            keyEncoder.release();
        }
    }

    /**
     * With a single-login source only the encoder's passwords are set, with no checks and no
     * write. Otherwise the old password must match the source's, the new one must pass the history
     * check and, unless the encoder is exempt, the password rules; then the encoder and source
     * take it, the history records it and the identity is written. Fatal errors are wrapped as
     * 'Password change failed'.
     */
    public void changePassword(SecureStringBuffer oldPwd, SecureStringBuffer newPwd) throws UserBadPasswordException, UserFatalException {
        CredentialWriter credentialWriter = user.getCredentialWriter();
        if (credentialWriter == null) {
            throw new UserFatalException("Password-change operation requires a credential-writer");
        }

        CredentialReader credentialReader = user.getCredentialReader();
        CredentialSource credentialSource = credentialReader.getSource();
        PrivateKeyEncoder keyEncoder = credentialWriter.getPrivateKeyEncoder();
        if (credentialSource.isSingleLogin()) {
            keyEncoder.setPasswords(oldPwd, newPwd);
            return;
        }

        try {
            keyEncoder.setCredentialSource(credentialSource);

            SecureStringBuffer oldPasswordCheck = credentialSource.getPassword();
            if (!oldPasswordCheck.equals(oldPwd)) {
                throw new UserBadPasswordException("The current password provided is incorrect");
            }

            // Called for its side effect of building client settings when they are not valid yet.
            ensureClientSettings();
            PasswordRuleTester rules = null;
            try {
                rules = user.getClientSettings().getPasswordRuleTester();
            } catch (CertificateException ex) {
                throw new UserFatalException("Unable to extract the password rules from the client policy settings", ex);
            }

            PasswordRecord pwdRecord = identityStore.getPasswordRecord();
            // Without a password record the history check sees an empty list and the new password
            // is recorded nowhere.
            List oldPasswords = pwdRecord != null ? pwdRecord.getPasswordHistory() : new ArrayList();
            rules.checkHistory(newPwd, oldPasswords);

            if (!keyEncoder.isPasswordRuleExempt()) {
                rules.validatePassword(newPwd);
            }

            keyEncoder.setPasswords(oldPwd, newPwd);
            credentialSource.setPassword(newPwd);

            if (pwdRecord != null) {
                // The reuse limit from the rules is passed along with the new password.
                pwdRecord.addPassword(newPwd, rules.getNotReuseLastPasswords());
            }
            try {
                keyEncoder.commit();
            } finally {
                keyEncoder.release();
            }
        } catch (UserFatalException ufex) {
            throw new UserFatalException("Password change failed", ufex);
        }
    }

    public boolean isLoggedOn() {
        return loggedOn;
    }

    public CertVerifier getCertVerifier() {
        return certVerifier;
    }

    public Name getUserDN() {
        return identityStore.getUserDN();
    }

    /**
     * Null when the store has no password record; otherwise the record's password day, boxed.
     */
    public Integer getPasswordTimestamp() {
        PasswordRecord passwordRecord = identityStore.getPasswordRecord();
        if (passwordRecord == null) {
            return null;
        }
        return new Integer(passwordRecord.getPasswordDay());
    }

    /**
     * Each decryption key identifier holds a Base64 DER-encoded issuer name, a comma, then the
     * serial number, for example '<base64 name>,1234'. The part before the first comma is decoded
     * into a Name; an identifier without a comma makes substring throw. Names appear in the same
     * order as getDecryptionSerialNumbers and getAllDecryptionKeys.
     */
    public Name[] getDecryptionIssuers() throws CodingException, Base64Exception {
        List cmpSigningInfos = identityStore.getDecryptionKeyInfos();
        int size = cmpSigningInfos.size();
        Name[] names = new Name[size];
        for (int i = 0; i < size; i++) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) cmpSigningInfos.get(i);
            String dn = cmpSigningInfo.getKeyIdentifier();
            String base64EncodedDn = dn.substring(0, dn.indexOf(','));

            Name decodedDn = new Name(DerCoder.decode(Util.Base64Decode(Util.toASCIIBytes(base64EncodedDn))));
            names[i] = decodedDn;
        }
        return names;
    }

    public String[] getDecryptionSerialNumbers() {
        List cmpSigningInfos = identityStore.getDecryptionKeyInfos();
        int size = cmpSigningInfos.size();
        String serials[] = new String[size];
        for (int i = 0; i < size; i++) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) cmpSigningInfos.get(i);
            String dn = cmpSigningInfo.getKeyIdentifier();
            // Text after the first comma: '<base64 name>,1234' gives '1234'; with no comma indexOf
            // gives -1 and the whole identifier is returned.
            serials[i] = dn.substring(dn.indexOf(',') + 1);
        }
        return serials;
    }

    /**
     * Prefers a stored root CA; otherwise a self-signed issuing CA serves as root; null when
     * neither exists.
     */
    public X509Certificate getRootCertificate() {
        X509Certificate rootCertificate = identityStore.getRootCaCertificate();
        if (rootCertificate != null) {
            return rootCertificate;
        }
        X509Certificate caCertificate = identityStore.getCaCertificate();
        if (caCertificate != null && caCertificate.isSelfSigned()) {
            return caCertificate;
        }
        return null;
    }

    public X509Certificate getCaCertificate() {
        return identityStore.getCaCertificate();
    }

    /**
     * Null when no entry matches the issuer and serial.
     */
    public X509Certificate getUserCertificate(Name issuer, BigInteger serialNumber) {
        CmpSigningKeyInfo cmpSigningInfo = identityStore.findKeyInfo(issuer, serialNumber);
        if (cmpSigningInfo == null) {
            return null;
        }
        return cmpSigningInfo.getCertificate();
    }

    /**
     * Skips entries whose record is marked used and entries without a certificate. A null key
     * usage selects certificates that carry no key-usage extension. With fuzzyCheck, a certificate
     * without the extension matches, and one with it must contain every requested bit: requested
     * 0b101 matches 0b111 but not 0b100. Without fuzzyCheck the extension must exist and equal the
     * requested bits exactly.
     */
    public X509Certificate[] getUserCertificates(KeyUsage parmKeyUsage, boolean fuzzyCheck) {
        Iterator cmpSigningInfos = identityStore.getKeyInfos().iterator();
        List certList = new LinkedList();
        X509Certificate certificate;
        if (parmKeyUsage == null) {
            while (cmpSigningInfos.hasNext()) {
                CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) cmpSigningInfos.next();
                if (Boolean.TRUE.equals(cmpSigningInfo.getCertRecord().getUsed())) {
                    continue;
                }

                certificate = cmpSigningInfo.getCertificate();
                if (certificate != null && certificate.getKeyUsageExtension() == null) {
                    certList.add(certificate);
                }
            }
        } else {
            while (cmpSigningInfos.hasNext()) {
                CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) cmpSigningInfos.next();
                if (Boolean.TRUE.equals(cmpSigningInfo.getCertRecord().getUsed())) {
                    continue;
                }

                certificate = cmpSigningInfo.getCertificate();
                if (certificate == null) {
                    continue;
                }

                KeyUsage certKeyUsage = certificate.getKeyUsageExtension();
                int expectedBits = parmKeyUsage.get();
                if (fuzzyCheck) {
                    if (certKeyUsage != null) {
                        if ((expectedBits & certKeyUsage.get()) != expectedBits) {
                            continue;
                        }
                    }
                    certList.add(certificate);
                    continue;
                }

                if (certKeyUsage != null && expectedBits == certKeyUsage.get()) {
                    certList.add(certificate);
                    continue;
                }
            }
        }

        return (X509Certificate[]) certList.toArray(new X509Certificate[certList.size()]);
    }

    /**
     * Unlike the filtered variant, this includes entries marked used; only entries without a
     * certificate are left out.
     */
    public X509Certificate[] getUserCertificates() {
        Iterator cmpSigningInfos = identityStore.getKeyInfos().iterator();
        List certList = new ArrayList();
        while (cmpSigningInfos.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) cmpSigningInfos.next();
            X509Certificate certificate = cmpSigningInfo.getCertificate();
            if (certificate != null) {
                certList.add(certificate);
            }
        }

        return (X509Certificate[]) certList.toArray(new X509Certificate[certList.size()]);
    }

    /**
     * Null when the store has no current decryption entry.
     */
    public X509Certificate getEncryptionCertificate() {
        CmpSigningKeyInfo cmpSigningInfo = identityStore.getDecryptionKeyInfo();
        if (cmpSigningInfo == null) {
            return null;
        }
        return cmpSigningInfo.getCertificate();
    }

    /**
     * Null when the store has no current signing entry.
     */
    public X509Certificate getVerificationCertificate() {
        CmpSigningKeyInfo cmpSigningInfo = identityStore.getSigningKeyInfo();
        if (cmpSigningInfo == null) {
            return null;
        }
        return cmpSigningInfo.getCertificate();
    }

    /**
     * Keys pass through toConfinedKey, so callers may get a wrapper rather than the stored object.
     */
    public PrivateKey getUserKey(Name name, BigInteger serial) {
        CmpSigningKeyInfo cmpSigningInfo = identityStore.findKeyInfo(name, serial);
        if (cmpSigningInfo == null) {
            return null;
        }
        return toConfinedKey(cmpSigningInfo.getPrivateKey());
    }

    /**
     * Index i matches index i of getDecryptionIssuers and getDecryptionSerialNumbers, as all three
     * walk the same list.
     */
    public PrivateKey[] getAllDecryptionKeys() {
        List cmpSigningInfos = identityStore.getDecryptionKeyInfos();
        int size = cmpSigningInfos.size();
        PrivateKey privateKeys[] = new PrivateKey[size];
        for (int i = 0; i < size; i++) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) cmpSigningInfos.get(i);
            PrivateKey key = cmpSigningInfo.getPrivateKey();
            privateKeys[i] = toConfinedKey(key);
        }
        return privateKeys;
    }

    public PrivateKey getDecryptionKey(Name name, BigInteger serial) {
        CmpSigningKeyInfo cmpSigningInfo = identityStore.findDecryptionKeyInfo(name, serial);
        if (cmpSigningInfo == null) {
            return null;
        }
        return toConfinedKey(cmpSigningInfo.getPrivateKey());
    }

    public PrivateKey getDecryptionKey() {
        CmpSigningKeyInfo cmpSigningInfo = identityStore.getDecryptionKeyInfo();
        if (cmpSigningInfo == null) {
            return null;
        }
        return toConfinedKey(cmpSigningInfo.getPrivateKey());
    }

    public PrivateKey getSigningKey() {
        CmpSigningKeyInfo cmpSigningInfo = identityStore.getSigningKeyInfo();
        if (cmpSigningInfo == null) {
            return null;
        }
        return toConfinedKey(cmpSigningInfo.getPrivateKey());
    }

    /**
     * Every stored key must be the toolkit's provider PrivateKey type; any other class becomes a
     * RuntimeException. Keys whose getType is EntrustPrivateKey are wrapped in a ConfinedKey;
     * others are returned as stored.
     */
    private PrivateKey toConfinedKey(PrivateKey baseKey) {
        com.solrator.toolkit.security.provider.PrivateKey privateKey = null;
        try {
            privateKey = (com.solrator.toolkit.security.provider.PrivateKey) baseKey;
        } catch (ClassCastException ex) {
            throw new RuntimeException("Logic error: Private keys in the Digital Identity must be internally represented as Entrust private-keys");
        }
        String type = privateKey.getType();
        if (type.equals("EntrustPrivateKey")) {
            return new ConfinedKey((EntrustPrivateKey) privateKey);
        }
        return privateKey;
    }

    /**
     * Returns the record's definition only when the record's type id equals the current type's id;
     * null settings, a record without a type id or a different type all give null, which callers
     * treat as no definition-based checks.
     */
    private EntrustCertDefnSettings findCertDefnSettings(CertRecord certRecord, EntrustCertTypeSettings certTypeSettings) {
        if (certTypeSettings == null) {
            return null;
        }
        EntrustCertDefnSettings certDefnSettings = null;
        BigInteger serkey = certRecord.getCertTypeId();
        if (serkey == null) {
            return null;
        }
        if (!serkey.equals(certTypeSettings.getCerttype().getId())) {
            return null;
        }
        certDefnSettings = certTypeSettings.getCertdefn(certRecord.getCertDefn());
        return certDefnSettings;
    }

    /**
     * Considers only current entries with a certificate and either no reason or reason 'other'.
     * nearExpired wins over defnUpdate: a certificate that is both near expiry and older than the
     * update date gets nearExpired.
     */
    private void markDefinitionUpdates(IdentityStore trialStore, EntrustCertTypeSettings certTypeSettings) {
        List entries = trialStore.getKeyInfos();
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            CertRecord certRecord = cmpSigningInfo.getCertRecord();
            if (certRecord.isUsed()) {
                continue;
            }
            X509Certificate certificate = cmpSigningInfo.getCertificate();
            if (certificate == null) {
                continue;
            }
            EntrustEventReason reason = cmpSigningInfo.getEventReason();
            if (reason != null && !EntrustEventReason.other.equals(reason)) {
                continue;
            }
            EntrustCertDefnSettings certDefnSettings = findCertDefnSettings(certRecord, certTypeSettings);
            if (certDefnSettings == null) {
                continue;
            }
            if (isNearExpiry(certificate, certDefnSettings)) {
                cmpSigningInfo.setEventReason(EntrustEventReason.nearExpired);
                continue;
            }
            if (isUpdateDue(certificate, certDefnSettings)) {
                cmpSigningInfo.setEventReason(EntrustEventReason.defnUpdate);
            }
        }
    }

    /**
     * Used for V1-format stores: every entry gets the new type, and its definition is chosen by
     * its usage string; if the type lacks the matching definition, or the usage is something else,
     * the entry gets unknownCertInfoId.
     */
    private void applyDefinitionTypes(IdentityStore newStore, EntrustCertTypeSettings newTypeSettings) {
        EntrustCertDefnSettings verCertDefn = newTypeSettings.getCertdefn("Verification");
        EntrustCertDefnSettings encCertDefn = newTypeSettings.getCertdefn("Encryption");
        EntrustCertInfoId certType = newTypeSettings.getCerttype();

        List entries = newStore.getKeyInfos();
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            CertRecord certRecord = cmpSigningInfo.getCertRecord();
            certRecord.setCertType(certType);
            String dectype = certRecord.getUsage();
            if (verCertDefn != null && "Verification".equals(dectype)) {
                certRecord.setCertDefn(verCertDefn.getCertdefn());
                continue;
            }
            if (encCertDefn != null && "Encryption".equals(dectype)) {
                certRecord.setCertDefn(encCertDefn.getCertdefn());
                continue;
            }
            certRecord.setCertDefn(unknownCertInfoId);
        }

    }

    /**
     * V1-format stores answer false. Stale or missing type settings are reloaded first; a missing
     * type id is thrown inside the try and so reaches the caller rewrapped as 'Unable to retrieve
     * fresh ...'. It answers true at the first current entry with a certificate that already has a
     * reason, or that its definition finds near expiry or due an update.
     */
    private boolean needsKeyManagement() throws UserKeyManagementException {
        if (identityStore.isV1Format()) {
            return false;
        }

        if (typeSettings == null || !typeSettings.isFresh()) {
            try {
                if (identityStore.getCertTypeId() == null) {
                    throw new UserKeyManagementException("Unable to determine the user's certificate type");
                }
                typeSettings = new EntrustCertTypeSettings(user, identityStore.getCertTypeId(), true);
                typeSettings.updateUserPolicyCertCache(user);
            } catch (Exception ex) {
                throw new UserKeyManagementException("Unable to retrieve fresh certificate-definition policy certificates", ex);
            }
        }

        List cmpSigningInfos = identityStore.getKeyInfos();
        Iterator i = cmpSigningInfos.iterator();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            CertRecord certRecord = cmpSigningInfo.getCertRecord();
            if (certRecord.isUsed()) {
                continue;
            }
            X509Certificate cert = cmpSigningInfo.getCertificate();
            if (cert == null) {
                continue;
            }

            EntrustEventReason eventReason = cmpSigningInfo.getEventReason();
            if (eventReason != null) {
                return true;
            }

            EntrustCertDefnSettings certDefnSettings = findCertDefnSettings(certRecord, typeSettings);
            if (certDefnSettings == null) {
                continue;
            }
            if (isNearExpiry(cert, certDefnSettings)) {
                return true;
            }
            if (isUpdateDue(cert, certDefnSettings)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called only when a new event is seen. A non-zero sync number unknown to the store triggers a
     * synchronization through the session, confirmed at once, followed by new definition marks. It
     * then settles the event reason, marks affected entries and appends every type definition
     * missing from the store to the two parallel lists, paired with that reason.
     */
    private void collectSyncAndEventReasons(EntrustEventInfo eventInfo, CmpSession cmpSession, IdentityStore trialStore, EntrustCertTypeSettings certTypeSettings, List assignedCertDefns, List assignedReasons) throws UserFatalException, UserKeyManagementException {
        EntrustEventReason eventReason = null;

        BigInteger eventSyncNumber = eventInfo.getCsSyncNumber();
        if (!BigInteger.ZERO.equals(eventSyncNumber)) {
            if (trialStore.findKeyInfo(eventSyncNumber) == null) {
                status.addStatus("USER_CERTIFICATE_SYNCHRONIZATION_REQUIRED", "A Certificate Store Synchronization operation is pending");
                CmpSigningKeyInfo cmpSigningInfo = selectSigningEntry(trialStore, true, certTypeSettings);
                try {
                    cmpSession.performSynchronization(cmpSigningInfo);
                    trialStore.applySession(cmpSession);
                    cmpSession.sendConfirmation();
                } catch (EntrustPKIXCMPException e) {
                    reportDisabledUser(e);
                    throw new UserFatalException("An error occurred while synchronizing the user's keys and certificates", e);
                } catch (KeyException e) {
                    UserFatalException exception = new UserFatalException("Unable to protect the user's private-keys in memory", e);
                    String messages = exception.getMessageChain();
                    cmpSession.sendErrorMessage(messages);
                    throw exception;
                }
                markDefinitionUpdates(trialStore, certTypeSettings);
            }
        }

        eventReason = eventInfo.getEventReason();
        Date eventTimestamp = eventInfo.getEventTime();
        // Without a usable event time or reason, the reason is newCertDefn when the session's type
        // id is null or differs from the store's, and typeChange when they match.
        if (eventTimestamp == null || eventTimestamp.getTime() == 0 || eventReason == null) {
            BigInteger certTypeId = certTypeSettings.getCerttype().getId();
            BigInteger storeCertTypeId = trialStore.getCertTypeId();
            if (certTypeId == null || !certTypeId.equals(storeCertTypeId)) {
                eventReason = EntrustEventReason.newCertDefn;
            } else {
                eventReason = EntrustEventReason.typeChange;
            }
        } else {
            RolloverState rolloverState = trialStore.getRolloverState();
            Date currentEventTimestamp = null;
            // An unreadable stored time counts as none, so every qualifying entry is marked.
            try {
                currentEventTimestamp = rolloverState.getEventTime();
            } catch (Exception ex) {
            }

            // The new time is stored before comparing, so the comparison uses the value read
            // above.
            rolloverState.setEventTime(eventTimestamp);

            // Only a strictly newer event marks entries: current ones with a certificate, a
            // matching definition and a notBefore earlier than the event time.
            if (currentEventTimestamp == null || eventTimestamp.after(currentEventTimestamp)) {
                List activeEntries = trialStore.getKeyInfos();
                Iterator entryIterator = activeEntries.iterator();
                while (entryIterator.hasNext()) {
                    CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) entryIterator.next();
                    CertRecord certRecord = cmpSigningInfo.getCertRecord();
                    if (certRecord.isUsed()) {
                        continue;
                    }
                    X509Certificate cert = cmpSigningInfo.getCertificate();
                    if (cert == null) {
                        continue;
                    }
                    EntrustCertDefnSettings certDefnSettings = findCertDefnSettings(certRecord, certTypeSettings);
                    if (certDefnSettings != null && cert.getNotBefore().before(eventTimestamp)) {
                        cmpSigningInfo.setEventReason(eventReason);
                    }
                }
            }
        }

        // A definition counts as present when any entry, used or not, carries its id; missing ones
        // need certification and are reported with USER_CERTIFICATION_REQUIRED.
        Iterator ni = certTypeSettings.getCertdefns();
        while (ni.hasNext()) {
            EntrustCertDefnSettings certDefnSettings = (EntrustCertDefnSettings) ni.next();
            EntrustCertInfoId certInfoId = certDefnSettings.getCertdefn();

            boolean isMatched = false;
            Iterator entryIterator = trialStore.getKeyInfos().iterator();
            while (entryIterator.hasNext()) {
                CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) entryIterator.next();
                CertRecord entryCertRecord = cmpSigningInfo.getCertRecord();
                EntrustCertInfoId entryCertInfoId = entryCertRecord.getCertDefn();
                if (certInfoId.equals(entryCertInfoId)) {
                    isMatched = true;
                    break;
                }
            }

            if (!isMatched) {
                assignedCertDefns.add(certInfoId);
                assignedReasons.add(new EntrustReqReason(eventReason));

                status.addStatus("USER_CERTIFICATION_REQUIRED", "Certification is required for one or more certificate-definitions that do not yet exist in the user's Digital Identity");
            }
        }
    }

    /**
     * Signs with a key chosen from the live store without definition policy, starts an initialized
     * session, copies the returned client settings into the user's settings, then updates the
     * given old key and applies the result to newStore. Manager errors flag a disabled user and
     * become fatal; a key-protection failure is reported to the manager first.
     */
    private void updateFromManager(BasicEntrustPKIXCMPv1 parmExistingCmpSession, CmpSigningKeyInfo parmOldKeyInfo, IdentityStore newStore, Name parmUserDN, Name parmUserCA) throws UserFatalException, UserKeyManagementException {
        CmpSigningKeyInfo cmpSigningInfo = selectSigningEntry(identityStore, false, null);
        try {
            parmExistingCmpSession.startInitializedSession(cmpSigningInfo, certVerifier, parmUserDN, parmUserCA);
        } catch (EntrustPKIXCMPException ex) {
            reportDisabledUser(ex);
            throw new UserFatalException("An error occurred while retrieving general information from the Security Manager", ex);
        }

        ClientSettings newClientSettings = parmExistingCmpSession.getClientSettings();
        user.getClientSettings().init(newClientSettings);
        newClientSettings.updateUserPolicyCertCache(user);

        try {
            parmExistingCmpSession.performKeyUpdate(parmOldKeyInfo, cmpSigningInfo);
            newStore.applySession(parmExistingCmpSession);
        } catch (EntrustPKIXCMPException ex) {
            reportDisabledUser(ex);
            throw new UserFatalException("An error occurred while updating the user's keys and certificates", ex);
        } catch (KeyException e) {
            UserFatalException exception = new UserFatalException("Unable to protect the user's private-keys in memory", e);
            String messages = exception.getMessageChain();
            parmExistingCmpSession.sendErrorMessage(messages);
            throw exception;
        }
    }

    /**
     * True asks the caller to rewrite the identity: either the rollover state could not be read
     * (it is reset), or the directory holds a certificate whose notBefore is not earlier than the
     * encryption certificate's, in which case the state is reset and DIRECTORY_IS_OLD removed.
     * With no recorded certificate date (null or 0), no directory list or no encryption
     * certificate it is false. Example: encryption notBefore on day 10; a directory certificate
     * from day 10 gives true, one from day 9 alone gives false.
     */
    private boolean checkDirectoryStale(List list) {
        Integer signingCertDate = null;
        try {
            RolloverState rolloverState = identityStore.getRolloverState();
            signingCertDate = rolloverState.getCertificateDate();
        } catch (UserKeyManagementException ex) {
            identityStore.getRolloverState().reset();
            return true;
        }

        if (signingCertDate == null) {
            return false;
        } else if (signingCertDate.intValue() == 0) {
            return false;
        }

        if (list == null) {
            return false;
        }

        X509Certificate encCert = getEncryptionCertificate();
        if (encCert == null) {
            return false;
        }
        Date encRefDate = encCert.getNotBefore();
        Iterator i = list.iterator();
        while (i.hasNext()) {
            X509Certificate dirCert = (X509Certificate) i.next();
            Date certValidity = dirCert.getNotBefore();
            if (certValidity.before(encRefDate)) {
                continue;
            }

            identityStore.getRolloverState().reset();
            status.removeStatus("DIRECTORY_IS_OLD");
            return true;
        }
        return false;
    }

    /**
     * Returns quietly when no certificate time is recorded (null or 0). Otherwise the value is
     * compared, as seconds since the epoch, with now: recorded T and now T+3600 throws
     * 'publication is pending', stopping the update; now T+90000 exceeds T+86400, so
     * DIRECTORY_IS_OLD is flagged and the update may proceed.
     */
    private void checkCertificatePublished() throws UserKeyManagementException {
        Integer certDate = identityStore.getRolloverState().getCertificateDate();
        if (certDate == null) {
            return;
        }
        int publicationYear = certDate.intValue();
        if (publicationYear == 0) {
            return;
        }

        long now = System.currentTimeMillis();
        int nowInt = (int) (now / 1000);
        if (nowInt > publicationYear + secondsPerDay) {
            status.addStatus("DIRECTORY_IS_OLD", "The Directory is old; the user's 'Encryption' certificate has not been published to the Directory more than 24 hours after it was issued");
            return;
        }

        throw new UserKeyManagementException("Certificate publication is pending");
    }

    /**
     * Null means the directory could not be asked (missing, unavailable or a lookup error); an
     * empty list means the entry or attribute was not found. The caller treats the two
     * differently, so keep them apart. Values that do not parse as certificates are dropped.
     */
    private List retrieveDirectoryCertificates() {
        LdapDirectory certDir = user.getDirectory();
        if (certDir == null || !certDir.isAvailable()) {
            return null;
        }

        byte[][] directoryCerts = null;
        try {
            String ndn = identityStore.getUserDN().getRFC2253String();
            String attrName = "userCertificate";
            directoryCerts = certDir.getAttr(ndn, attrName);
        } catch (NameNotFoundException ex) {
            directoryCerts = null;
        } catch (Exception ex) {
            return null;
        }

        if (directoryCerts == null) {
            return new ArrayList(0);
        }

        int certLength = directoryCerts.length;
        List certList = new ArrayList(certLength);
        for (int i = 0; i < certLength; i++) {
            try {
                X509Certificate certificate = new X509Certificate(directoryCerts[i]);
                certList.add(certificate);
            } catch (Exception ex) {
            }
        }
        return certList;
    }

    /**
     * Checks the directory and stored entries to set reasons on the signing and decryption
     * entries, then either hands over to synchronizeWithManager (synchronizeInstead with an update
     * pending) or updates the decryption key, then the signing key, in one CMP session over a
     * trial copy of the store. When no update is needed it may only rewrite the identity after
     * checkDirectoryStale. forceSynchronize is used only on the hand-over.
     */
    private void performKeyManagement(boolean synchronizeInstead, boolean forceSynchronize) throws UserFatalException, UserKeyManagementException {
        List directoryCerts = retrieveDirectoryCertificates();

        CredentialWriter credentialWriter = user.getCredentialWriter();
        PrivateKeyEncoder keyEncoder = null;
        if (credentialWriter != null) {
            keyEncoder = credentialWriter.getPrivateKeyEncoder();
            keyEncoder.isWritten();
        }

        boolean directoryHasStale = false;
        directoryHasStale = checkDirectoryStale(directoryCerts);

        CmpSigningKeyInfo oldSigningKeyInfo = identityStore.getSigningKeyInfo();
        CmpSigningKeyInfo oldEncryptionKeyInfo = identityStore.getDecryptionKeyInfo();

        // An empty directory entry means a DN change; a directory certificate unknown to the store forces an update
        boolean forceUpdate = false;
        // A null list (directory not reachable) leaves forceUpdate false; a directory certificate
        // counts as known when a store entry has its serial number.
        if (directoryCerts != null) {
            if (directoryCerts.size() == 0) {
                forceUpdate = true;
                if (oldSigningKeyInfo != null) {
                    oldSigningKeyInfo.setEventReason(EntrustEventReason.dnChange);
                }
                if (oldEncryptionKeyInfo != null) {
                    oldEncryptionKeyInfo.setEventReason(EntrustEventReason.dnChange);
                }
            } else {
                Iterator i = directoryCerts.iterator();
                while (i.hasNext()) {
                    X509Certificate directoryCert = (X509Certificate) i.next();
                    if (identityStore.findKeyInfo(directoryCert.getSerialNumber()) == null) {
                        forceUpdate = true;
                        if (oldSigningKeyInfo != null) {
                            oldSigningKeyInfo.setEventReason(EntrustEventReason.forceUpdate);
                        }
                        if (oldEncryptionKeyInfo != null) {
                            oldEncryptionKeyInfo.setEventReason(EntrustEventReason.forceUpdate);
                        }
                        break;
                    }
                }
            }
        }

        // Near-expiry marking runs only without a forced update, uses default thresholds (no
        // definition settings) and keeps any reason other than 'other'.
        if (!forceUpdate) {
            List certs = identityStore.getKeyInfos();
            Iterator i = certs.iterator();
            while (i.hasNext()) {
                CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
                CertRecord certRecord = cmpSigningInfo.getCertRecord();
                if (certRecord.isUsed()) {
                    continue;
                }
                X509Certificate certificate = cmpSigningInfo.getCertificate();
                if (certificate == null) {
                    continue;
                }

                EntrustEventReason eventReason = cmpSigningInfo.getEventReason();
                if ((eventReason != null) && !EntrustEventReason.other.equals(eventReason)) {
                    continue;
                }

                if (isNearExpiry(certificate, null)) {
                    cmpSigningInfo.setEventReason(EntrustEventReason.nearExpired);
                }
            }
        }

        // Only the current signing and decryption entries decide whether an update happens;
        // reasons on other entries do not.
        boolean signUpdate = false;
        if (oldSigningKeyInfo != null) {
            signUpdate = oldSigningKeyInfo.getEventReason() != null;
        }

        boolean encUpdate = false;
        if (oldEncryptionKeyInfo != null) {
            encUpdate = oldEncryptionKeyInfo.getEventReason() != null;
        }

        // Before handing over, the reasons this method sets (dnChange, forceUpdate, nearExpired)
        // are removed so synchronizeWithManager decides afresh; expired, revoked and other reasons
        // remain.
        if (synchronizeInstead && (signUpdate || encUpdate)) {
            List activeEntries = identityStore.getKeyInfos();
            Iterator i = activeEntries.iterator();
            while (i.hasNext()) {
                CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
                if (cmpSigningInfo == null) {
                    continue;
                }
                EntrustEventReason eventReason = cmpSigningInfo.getEventReason();
                if (eventReason == null) {
                    continue;
                }
                if (EntrustEventReason.dnChange.equals(eventReason) || EntrustEventReason.forceUpdate.equals(eventReason) || EntrustEventReason.nearExpired.equals(eventReason)) {
                    cmpSigningInfo.setEventReason((EntrustEventReason) null);
                }
            }

            synchronizeWithManager(forceSynchronize);
            return;
        }

        // Pending flags are reported from the live store before any update is tried.
        reportPendingStatus(identityStore);

        if (!signUpdate && !encUpdate) {
            // Nothing to update: the identity is rewritten only when checkDirectoryStale asked for
            // it and the writer can still write.
            if (directoryHasStale && credentialWriter != null && credentialWriter.writePossible()) {
                try {
                    keyEncoder = credentialWriter.getPrivateKeyEncoder();
                    keyEncoder.setCredentialSource(user.getCredentialReader().getSource());
                    keyEncoder.commit();
                    keyEncoder.release();
                } catch (UserFatalException ufex) {
                    throw new UserRecoverException("An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", ufex);
                }
            }
            return;
        }

        if (credentialWriter == null) {
            throw new UserKeyManagementException("A credential-writer is required");
        }
        if (!credentialWriter.writePossible()) {
            throw new UserKeyManagementException("The specified credential-writer cannot do a write operation (some credential-writers can only write once)");
        }

        keyEncoder = credentialWriter.getPrivateKeyEncoder();
        keyEncoder.setCredentialSource(user.getCredentialReader().getSource());
        BasicEntrustPKIXCMPv1 cmpSession = null;
        try {
            // May throw 'publication is pending', which ends the update before any session opens.
            checkCertificatePublished();

            RolloverState rolloverState = identityStore.getRolloverState();
            // Reads the live store's rollover flag; when false no session is opened.
            boolean rolloverAllowed = rolloverState.isRolloverAllowed();
            if (!rolloverAllowed) {
                throw new UserKeyManagementException("The user's Digital Identity indicates that key-rollover is not allowed");
            }

            try {
                cmpSession = new BasicEntrustPKIXCMPv1(user.getManagerTransport());
            } catch (IllegalArgumentException ex) {
                throw new UserKeyManagementException("The user must have a valid connection to the Security Manager", ex);
            }

            cmpSession.setKeyGenerator(keyEncoder.openKeyGenerationSession());

            // Updates go into a copy so the live store changes only at a commit.
            IdentityStore trialStore = new IdentityStore(identityStore);

            final Name identityStoreUserDN = identityStore.getUserDN();
            final Name identityStoreUserCaDN = (Name) identityStore.getCaCertificate().getSubjectDN();

            // The decryption key is updated first. If the signing key needs nothing, the copy is
            // committed and written before confirmation.
            if (encUpdate) {
                updateFromManager(cmpSession, trialStore.getDecryptionKeyInfo(), trialStore, identityStoreUserDN, identityStoreUserCaDN);
                if (!signUpdate) {
                    identityStore.commit(trialStore);
                    try {
                        keyEncoder.commit();
                    } catch (UserFatalException ufex) {
                        directoryHasStale = false;
                        UserRecoverException exception = new UserRecoverException("An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", ufex);
                        String messages = exception.getMessageChain();
                        cmpSession.sendErrorMessage(messages);
                        throw exception;
                    }
                } else if (!forceUpdate) {
                    identityStore.commit(trialStore);
                    directoryHasStale = true;
                }
                try {
                    cmpSession.sendConfirmation();
                } catch (EntrustPKIXCMPException ex) {
                    throw new UserRecoverException("An error occurred while confirming the key-management operation with the Security Manager; the user keys/certificate will be revoked by the Security Manager and the user may need to be recovered", ex);
                }

                if (!signUpdate) {
                    keyEncoder.release();
                }
            }

            // The signing key is updated in the same session and trial copy, so the commit here
            // carries both updates.
            if (signUpdate) {
                updateFromManager(cmpSession, trialStore.getSigningKeyInfo(), trialStore, identityStoreUserDN, identityStoreUserCaDN);
                identityStore.commit(trialStore);
                try {
                    keyEncoder.commit();
                } catch (UserFatalException ufex) {
                    directoryHasStale = false;
                    UserRecoverException exception = new UserRecoverException("An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", ufex);
                    String messages = exception.getMessageChain();
                    cmpSession.sendErrorMessage(messages);
                    throw exception;
                }
                try {
                    cmpSession.sendConfirmation();
                } catch (EntrustPKIXCMPException ex) {
                    throw new UserRecoverException("An error occurred while confirming the key-management operation with the Security Manager; the user keys/certificate will be revoked by the Security Manager and the user may need to be recovered", ex);
                }

                keyEncoder.release();
            }
        } finally {
            // On any exit from the update, a pending rewrite is attempted if the encoder has not
            // written yet; write errors here are ignored, and the original exception, if any,
            // still propagates.
            if (directoryHasStale && !keyEncoder.isWritten()) {
                try {
                    keyEncoder.commit();
                    keyEncoder.release();
                } catch (UserFatalException ufex) {
                }
            }
        }
    }

    /**
     * Decides whether the manager must be polled: a missing stored event identifier or indicator,
     * or an event-server indicator that is non-zero and different from the stored one. Without a
     * poll and without force, needsKeyManagement may end the call early. Otherwise it opens an
     * initialized session, refreshes settings, prepares a trial store with the new event data,
     * checks the user's state, gathers reasons and certifications, and commits and writes the
     * store even when nothing was certified, confirming only when something was.
     */
    private void synchronizeWithManager(boolean force) throws UserRecoverException, UserFatalException, UserKeyManagementException {
        boolean needsEventPoll = false;

        RolloverState rolloverState = identityStore.getRolloverState();
        EntrustEventIdentifier eventIdentifier = null;
        BigInteger knownEventIndicator = null;
        try {
            // An unreadable rollover state is treated as having no event data, which forces a
            // poll.
            eventIdentifier = rolloverState.getEventIdentifier();
            knownEventIndicator = rolloverState.getEventIndicator();
        } catch (UserKeyManagementException ex) {
            eventIdentifier = null;
            knownEventIndicator = null;
        }

        CmpSession cmpSession = null;
        try {
            try {
                cmpSession = new CmpSession(user.getManagerTransport());
            } catch (IllegalArgumentException ex) {
                throw new UserKeyManagementException("The user must have a valid connection to the Security Manager", ex);
            }

            if (eventIdentifier == null || knownEventIndicator == null) {
                needsEventPoll = true;
            } else {
                try {
                    cmpSession.startEventSession(eventIdentifier, null, certVerifier, identityStore.getCaCertificate());
                } catch (EntrustPKIXCMPException ex) {
                    throw new UserFatalException("An error occurred while contacting the Event Server", ex);
                }
                BigInteger eventIndicator = cmpSession.getEventIndicator();
                // Here an indicator of 0 does not force a poll; otherwise any difference from the
                // stored value does.
                if ((eventIndicator.intValue() != 0) && !knownEventIndicator.equals(eventIndicator)) {
                    needsEventPoll = true;
                }
            }

            if (!needsEventPoll && !force) {
                if (!needsKeyManagement()) {
                    return;
                }
            }

            CmpSigningKeyInfo cmpSigningInfo = selectSigningEntry(identityStore, false, typeSettings);
            try {
                final Name identityStoreUserDN = identityStore.getUserDN();
                final Name identityStoreUserCaDN = (Name) identityStore.getCaCertificate().getSubjectDN();

                cmpSession.startInitializedSession(cmpSigningInfo, certVerifier, identityStoreUserDN, identityStoreUserCaDN, eventIdentifier);
            } catch (EntrustPKIXCMPException ex) {
                reportDisabledUser(ex);
                throw new UserFatalException("An error occurred while retrieving event information from the Security Manager", ex);
            }
        } catch (UserKeyManagementException ex) {
            reportPendingStatus(identityStore);
            throw ex;
        }

        ClientSettings newClientSettings = cmpSession.getClientSettings();
        user.getClientSettings().init(newClientSettings);
        newClientSettings.updateUserPolicyCertCache(user);

        final EntrustCertTypeSettings newTypeSettings = cmpSession.getCertTypeSettings();

        // V2 stores switch to the session's type settings now; V1 stores take them only after
        // certification, below.
        if (!identityStore.isV1Format()) {
            typeSettings = newTypeSettings;
            typeSettings.updateUserPolicyCertCache(user);
        }

        IdentityStore trialStore = new IdentityStore(identityStore);
        RolloverState trialRolloverState = trialStore.getRolloverState();

        if (identityStore.isV1Format()) {
            applyDefinitionTypes(trialStore, newTypeSettings);
        }

        EntrustEventInfo eventInfo = cmpSession.getEventInfo();
        // The new event identifier, indicator and rollover permission go into the trial store, so
        // they persist only when it is committed.
        trialRolloverState.setEventIdentifier(cmpSession.getEventIdentifier());

        BigInteger eventIndicator = eventInfo.getEventIndicator();
        trialRolloverState.setEventIndicator(eventIndicator);
        trialRolloverState.setRolloverAllowed(eventInfo.getRolloverAllowed());

        List activeEntries = trialStore.getKeyInfos();
        Iterator i = activeEntries.iterator();
        // Reasons on entries whose definition is unknown to the new type settings are dropped.
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            if (cmpSigningInfo.getEventReason() == null) {
                continue;
            }

            CertRecord certRecord = cmpSigningInfo.getCertRecord();
            EntrustCertDefnSettings certDefnSettings = findCertDefnSettings(certRecord, newTypeSettings);
            if (certDefnSettings == null) {
                cmpSigningInfo.setEventReason((EntrustEventReason) null);
                continue;
            }
        }

        List assignedCertDefns = new ArrayList();
        List assignedReasonsWithReason = new ArrayList();

        try {
            final EntrustState eventState = eventInfo.getState();

            // Disabled, exporthold and exported states each add a flag and throw; the finally
            // below still reports pending flags from the trial store.
            if (EntrustState.disabled.equals(eventState)) {
                final String MESSAGE_DISABLED = "The user has been disabled/deactivated";
                status.addStatus("USER_IS_DEACTIVATED", (new StringBuffer()).append(MESSAGE_DISABLED).append(" (disabled state)").toString());
                throw new UserKeyManagementException(MESSAGE_DISABLED);
            }

            if (EntrustState.exporthold.equals(eventState)) {
                final String MESSAGE_EXPORTING = "This user is in the process of being exported to another Security Manager";
                status.addStatus("USER_IS_BEING_EXPORTED", (new StringBuffer()).append(MESSAGE_EXPORTING).append(" (exporthold state)").toString());
                throw new UserKeyManagementException(MESSAGE_EXPORTING);
            }

            if (EntrustState.exported.equals(eventState)) {
                final String MESSAGE_EXPORTED = "The user has been exported to another Security Manager";
                String postfix = "";
                GeneralName newCaNames[] = eventInfo.getNewCAName();
                if (newCaNames != null) {
                    if (newCaNames.length > 0) {
                        // The first new CA name, when given, is appended to the flag text.
                        postfix = (" " + newCaNames[0]);
                    }
                }
                status.addStatus("USER_EXPORT_DETECTED", (new StringBuffer()).append(MESSAGE_EXPORTED).append(" (exported state)").append(postfix).toString());
                throw new UserKeyManagementException(MESSAGE_EXPORTED);
            }

            markDefinitionUpdates(trialStore, newTypeSettings);

            if (!needsEventPoll) {
                // Reached with needsEventPoll false only when both stored values were read, so
                // knownEventIndicator is non-null here.
                needsEventPoll = ((eventIndicator.intValue() != 0) && !knownEventIndicator.equals(eventIndicator));
            }
            if (needsEventPoll) {
                collectSyncAndEventReasons(eventInfo, cmpSession, trialStore, newTypeSettings, assignedCertDefns, assignedReasonsWithReason);
            }
        } finally {
            // Pending flags come from the trial store, so they include the reasons just marked, on
            // success or failure.
            reportPendingStatus(trialStore);
        }

        CredentialWriter credentialWriter = user.getCredentialWriter();
        if (credentialWriter == null) {
            throw new UserKeyManagementException("A credential-writer is required");
        }
        if (!credentialWriter.writePossible()) {
            throw new UserKeyManagementException("The specified credential-writer cannot do a write operation (some credential-writers can only write once)");
        }

        PrivateKeyEncoder keyEncoder = credentialWriter.getPrivateKeyEncoder();
        CredentialReader credentialReader = user.getCredentialReader();
        CredentialSource decryptionCredentialSource = credentialReader.getSource();
        keyEncoder.setCredentialSource(decryptionCredentialSource);

        // Every current entry with a reason is appended as an update request after the missing
        // definitions, keeping both lists parallel: the session gets definition ids and key
        // entries in one list.
        activeEntries = trialStore.getKeyInfos();
        i = activeEntries.iterator();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            EntrustEventReason eventReason = cmpSigningInfo.getEventReason();
            if (eventReason == null) {
                continue;
            }
            if (cmpSigningInfo.getCertRecord().isUsed()) {
                continue;
            }
            assignedCertDefns.add(cmpSigningInfo);
            assignedReasonsWithReason.add(new EntrustReqReason(eventReason));
        }

        if (!assignedCertDefns.isEmpty()) {
            // No certification is attempted when the stored rollover flag forbids it.
            boolean rolloverAllowed = rolloverState.isRolloverAllowed();
            if (!rolloverAllowed) {
                throw new UserKeyManagementException("The user's Digital Identity indicates that key-rollover is not allowed");
            }

            // The signing key is chosen from the trial copy with definition policy applied, and
            // new keys come from the encoder's key-generation session.
            CmpSigningKeyInfo cmpSigningInfo = selectSigningEntry(trialStore, true, newTypeSettings);
            cmpSession.setKeyGenerator(keyEncoder.openKeyGenerationSession());

            try {
                cmpSession.performCertification(assignedCertDefns, assignedReasonsWithReason, cmpSigningInfo);
                trialStore.applySession(cmpSession);
            } catch (EntrustPKIXCMPException eceex) {
                reportDisabledUser(eceex);
                throw new UserFatalException("An error occurred while updating the user's keys and certificates", eceex);
            } catch (KeyException e) {
                UserFatalException exception = new UserFatalException("Unable to protect the user's private-keys in memory", e);
                String messages = exception.getMessageChain();
                cmpSession.sendErrorMessage(messages);
                throw exception;
            }
        }

        if (identityStore.isV1Format()) {
            typeSettings = cmpSession.getCertTypeSettings();
            typeSettings.updateUserPolicyCertCache(user);
        }
        // Commit and write happen even with nothing certified, so refreshed event data and
        // rollover state are saved; the manager gets an error message only if a certification took
        // place.
        identityStore.commit(trialStore);
        try {
            keyEncoder.commit();
        } catch (UserFatalException ufex) {
            UserRecoverException exception = new UserRecoverException("An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", ufex);
            if (!assignedCertDefns.isEmpty()) {
                String messages = exception.getMessageChain();
                cmpSession.sendErrorMessage(messages);
            }
            throw exception;
        }

        // Confirmation and release run only after a certification.
        if (!assignedCertDefns.isEmpty()) {
            try {
                cmpSession.sendConfirmation();
            } catch (EntrustPKIXCMPException ex) {
                throw new UserRecoverException("An error occurred while confirming the key-management operation with the Security Manager; the user keys/certificate will be revoked by the Security Manager and the user may need to be recovered", ex);
            }
            keyEncoder.release();
        }
    }

    /**
     * Runs after a successful key-management run and turns each pending flag into its 'occurred'
     * counterpart; V2_UPGRADE_REQUIRED is converted only when the store is no longer V1.
     */
    private void markStatusOccurred() {
        if (status.isStatusPresent("USER_CERTIFICATE_SYNCHRONIZATION_REQUIRED")) {
            status.removeStatus("USER_CERTIFICATE_SYNCHRONIZATION_REQUIRED");
            status.addStatus("USER_CERTIFICATE_SYNCHRONIZATION_OCCURRED", "A Certificate Store Synchronization operation occurred");
        }

        if (status.isStatusPresent("DN_CHANGE_REQUIRED")) {
            status.removeStatus("DN_CHANGE_REQUIRED");
            status.addStatus("DN_CHANGE_OCCURRED", (new StringBuffer()).append("A DN-Change operation occurred; DN = '").append(identityStore.getUserDN()).append("'").toString());
        }

        if (status.isStatusPresent("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED")) {
            status.removeStatus("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED");
            status.addStatus("VERIFICATION_CERTIFICATE_UPDATE_OCCURRED", "The signing/verification key/certificate was updated");
        }

        if (status.isStatusPresent("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED")) {
            status.removeStatus("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED");
            status.addStatus("ENCRYPTION_CERTIFICATE_UPDATE_OCCURRED", "The decryption/encryption key/certificate was updated");
        }

        if (status.isStatusPresent("USER_CERTIFICATION_REQUIRED")) {
            status.removeStatus("USER_CERTIFICATION_REQUIRED");
            status.addStatus("USER_CERTIFICATION_OCCURRED", "One or more new keys/certificates were certified");
        }

        if (status.isStatusPresent("USER_CERTIFICATE_UPDATE_REQUIRED")) {
            status.removeStatus("USER_CERTIFICATE_UPDATE_REQUIRED");
            status.addStatus("USER_CERTIFICATE_UPDATE_OCCURRED", "One or more existing keys/certificates were updated");
        }

        if (status.isStatusPresent("V2_UPGRADE_REQUIRED")) {
            if (!identityStore.isV1Format()) {
                status.removeStatus("V2_UPGRADE_REQUIRED");
                status.addStatus("V2_UPGRADE_OCCURRED", "The user's Digital Identity has been upgraded from V1-key-pair format to V2-key-pair format");
            }
        }
    }

    /**
     * Maps the reason on each current entry to flags: dnChange, forceUpdate, the group
     * expired/revoked/nearExpired/defnUpdate, and other. Each update reason also flags the
     * encryption or verification side when the entry equals the store's decryption or signing
     * entry. Reasons such as newCertDefn and typeChange add no flag here.
     */
    private void reportPendingStatus(IdentityStore trialStore) {
        List activeEntries = trialStore.getKeyInfos();
        Iterator i = activeEntries.iterator();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            if (cmpSigningInfo.getCertRecord().isUsed()) {
                continue;
            }

            EntrustEventReason eventReason = cmpSigningInfo.getEventReason();
            if (eventReason == null) {
                continue;
            }

            if (EntrustEventReason.dnChange.equals(eventReason)) {
                status.addStatus("DN_CHANGE_REQUIRED", (new StringBuffer()).append("A DN-Change operation is pending; DN = '").append(trialStore.getUserDN()).append("'").toString());
            } else if (EntrustEventReason.forceUpdate.equals(eventReason)) {
                status.addStatus("USER_CERTIFICATE_UPDATE_REQUIRED", "One or more of the user's keys/certificates require updating, a Forced-Update operation is pending");
                if (cmpSigningInfo.equals(trialStore.getDecryptionKeyInfo())) {
                    status.addStatus("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED", "The user's decryption/encryption key/certificate requires updating, a Forced-Update operation is pending");
                }
                if (cmpSigningInfo.equals(trialStore.getSigningKeyInfo())) {
                    status.addStatus("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED", "The user's signing/verification key/certificate requires updating, a Forced-Update operation is pending");
                }
            } else if (EntrustEventReason.expired.equals(eventReason) || EntrustEventReason.revoked.equals(eventReason) || EntrustEventReason.nearExpired.equals(eventReason) || EntrustEventReason.defnUpdate.equals(eventReason)) {
                status.addStatus("USER_CERTIFICATE_UPDATE_REQUIRED", "One or more of the user's keys/certificates requires updating (nearing expiration, expired, revoked, certification-definition forced update)");
                if (cmpSigningInfo.equals(trialStore.getDecryptionKeyInfo())) {
                    status.addStatus("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED", "The user's decryption/encryption key/certificate requires updating (nearing expiration, expired, revoked, certification-definition forced update)");
                }
                if (cmpSigningInfo.equals(trialStore.getSigningKeyInfo())) {
                    status.addStatus("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED", "The user's signing/verification key/certificate requires updating (nearing expiration, expired, revoked, certification-definition forced update)");
                }
            } else if (EntrustEventReason.other.equals(eventReason)) {
                status.addStatus("USER_CERTIFICATE_UPDATE_REQUIRED", "The user has requested that one or more of their keys/certificates be updated");
                if (cmpSigningInfo.equals(trialStore.getDecryptionKeyInfo())) {
                    status.addStatus("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED", "The user has requested that one or more of their decryption/encryption key/certificate be updated");
                }
                if (cmpSigningInfo.equals(trialStore.getSigningKeyInfo())) {
                    status.addStatus("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED", "The user has requested that one or more of their signing/verification be updated");
                }
            }
        }
    }

    /**
     * Adds USER_IS_DEACTIVATED only when the CMP error says the user is disabled; the caller still
     * throws.
     */
    private void reportDisabledUser(EntrustPKIXCMPException ex) {
        if (ex.causedByDisabledUser()) {
            status.addStatus("USER_IS_DEACTIVATED", "The user has been disabled/deactivated");
        }
    }

    /**
     * False when there is no verification certificate, the policies extension is missing or cannot
     * be parsed, or it lists no policies; true as soon as one policy identifier equals
     * entrustPolicyOid.
     */
    private boolean hasEntrustPolicy() {
        X509Certificate verificationCert = getVerificationCertificate();
        if (verificationCert == null) {
            return false;
        }

        Object certPolicies = null;
        try {
            certPolicies = verificationCert.getExtension(CertificatePolicies.oid);
        } catch (X509ExtensionInitException ex) {
            return false;
        }

        if (certPolicies == null) {
            return false;
        }
        CertificatePolicies policies = (CertificatePolicies) certPolicies;

        PolicyInformation certPolicyInformation[] = policies.getPolicyInformation();
        if (certPolicyInformation == null) {
            return false;
        }

        for (int j = 0; j < certPolicyInformation.length; j++) {
            PolicyInformation policyInformation = certPolicyInformation[j];
            ObjectID identifier = policyInformation.getPolicyIdentifier();
            if (entrustPolicyOid.equals(identifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether login saves the source: true for credential type 7, for a verification
     * certificate carrying the policy above, or when client settings allow server login.
     */
    private boolean allowsLogin(CredentialSource credentialSource) {
        if (credentialSource.getCredentialType() == 7) {
            return true;
        }
        if (hasEntrustPolicy()) {
            return true;
        }

        ClientSettings clientSettings = user.getClientSettings();
        return clientSettings.getAllowServerLogin();
    }

    /**
     * The stored issuing CA is replaced by the client settings' CA whenever they differ, with
     * ISSUING_CA_CERTIFICATE_UPDATED. The root is compared only when one is stored; a change
     * replaces it, clears the client settings and rebuilds them through ensureClientSettings.
     */
    private void checkCaCertificates(boolean parmReplicate) throws UserFatalException {
        X509Certificate storedCaCertificate = identityStore.getCaCertificate();
        X509Certificate currentCaCert = user.getClientSettings().getCaCertificate(false);
        if (!currentCaCert.equals(storedCaCertificate)) {
            status.addStatus("ISSUING_CA_CERTIFICATE_UPDATED", "The issuing CA certificate has been updated");
            if (parmReplicate) {
                identityStore.setCaCertificate(currentCaCert);
            } else {
                identityStore.setCaCertificate(currentCaCert);
            }
        }

        X509Certificate storedRootCaCertificate = identityStore.getRootCaCertificate();
        if (storedRootCaCertificate != null) {
            X509Certificate currentRootCaCert = user.getClientSettings().getRootCaCertificate(true);
            if (!currentRootCaCert.equals(storedRootCaCertificate)) {
                status.addStatus("ROOT_CA_CERTIFICATE_UPDATED", "The Root CA certificate has been updated");
                if (parmReplicate) {
                    identityStore.setRootCaCertificate(currentRootCaCert);
                } else {
                    identityStore.setRootCaCertificate(currentRootCaCert);
                }
                user.getClientSettings().clear();
                ensureClientSettings();
            }
        }
    }

    /**
     * Clears flags from earlier key-management runs; password, CA-update, save-failure and
     * USER_IS_DEACTIVATED flags are left in place.
     */
    private void resetStatusFlags() {
        status.removeStatus("V2_UPGRADE_REQUIRED");
        status.removeStatus("V2_UPGRADE_OCCURRED");
        status.removeStatus("DIRECTORY_IS_OLD");
        status.removeStatus("DN_CHANGE_OCCURRED");
        status.removeStatus("DN_CHANGE_REQUIRED");
        status.removeStatus("ENCRYPTION_CERTIFICATE_UPDATE_OCCURRED");
        status.removeStatus("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED");
        status.removeStatus("KEY_MANAGEMENT_FAILED");
        status.removeStatus("KEY_MANAGEMENT_NOT_POSSIBLE");
        status.removeStatus("USER_CERTIFICATE_SYNCHRONIZATION_OCCURRED");
        status.removeStatus("USER_CERTIFICATE_SYNCHRONIZATION_REQUIRED");
        status.removeStatus("USER_CERTIFICATE_UPDATE_OCCURRED");
        status.removeStatus("USER_CERTIFICATE_UPDATE_REQUIRED");
        status.removeStatus("USER_CERTIFICATION_OCCURRED");
        status.removeStatus("USER_CERTIFICATION_REQUIRED");
        status.removeStatus("USER_EXPORT_COMPLETED");
        status.removeStatus("USER_EXPORT_DETECTED");
        status.removeStatus("USER_IS_BEING_EXPORTED");
        status.removeStatus("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED");
        status.removeStatus("VERIFICATION_CERTIFICATE_UPDATE_OCCURRED");
        status.removeStatus("VERIFICATION_CERTIFICATE_UPDATE_OCCURRED");
    }

    /**
     * When the user's client settings are not valid, they are initialized from settings built on
     * the stored CA, verification certificate and root. If they are still not valid and the
     * verification certificate carries the policyOid extension, it throws UserFatalException; an
     * unreadable extension is ignored. Type settings are loaded once from the store's type id; a
     * CertificateException leaves them null, which turns definition checks off.
     */
    private ClientSettings ensureClientSettings() throws UserFatalException {
        ClientSettings localClientSettings = user.getClientSettings();
        if (!localClientSettings.isValid()) {
            try {
                localClientSettings.init(new ClientSettings(user, identityStore.getCaCertificate(), getVerificationCertificate(), identityStore.getRootCaCertificate()));
            } catch (CertificationRootException crex) {
                throw new UserFatalException("Unable to retrieve the user's client policy settings", crex);
            }
            if (!localClientSettings.isValid()) {
                X509Certificate verificationCertificate = getVerificationCertificate();
                if (verificationCertificate != null) {
                    try {
                        if (verificationCertificate.getExtension(policyOid) != null) {
                            throw new UserFatalException("Could not retrieve valid client policy settings, and the User requires valid policy signed by their CA");
                        }
                    } catch (X509ExtensionInitException ex) {
                    }
                }
            }
            // The policy-certificate cache is refreshed whenever settings were rebuilt, valid or
            // not.
            localClientSettings.updateUserPolicyCertCache(user);
        }

        if (typeSettings == null) {
            BigInteger certType = identityStore.getCertTypeId();
            if (certType != null) {
                try {
                    typeSettings = new EntrustCertTypeSettings(user, certType, false);
                } catch (CertificateException cex) {
                }
                if (typeSettings != null) {
                    typeSettings.updateUserPolicyCertCache(user);
                }
            }
        }
        return localClientSettings;
    }

    /**
     * Resets flags, marks expired entries (even offline), stops when offline, marks revoked
     * entries, refuses credential type 7 and writer type 4, and detects a needed V2 upgrade. It
     * then dispatches: V1 stores use performKeyManagement, V2 stores synchronizeWithManager. flag
     * records whether any expired or revoked entry was found and forces a manager session.
     */
    private void runKeyManagement(boolean atLogin) throws UserRecoverException, UserFatalException, UserKeyManagementException {
        resetStatusFlags();
        boolean flag = false;

        List cmpSigningInfos = identityStore.getKeyInfos();
        Iterator i = cmpSigningInfos.iterator();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            if (cmpSigningInfo.getCertRecord().isUsed()) {
                continue;
            }

            X509Certificate certificate = cmpSigningInfo.getCertificate();
            if (certificate == null) {
                continue;
            }

            if (isExpired(certificate)) {
                cmpSigningInfo.setEventReason(EntrustEventReason.expired);
                flag = true;
                continue;
            }
        }

        if (!user.isOnline()) {
            reportPendingStatus(identityStore);
            UserKeyManagementException kmex = new UserKeyManagementException("Key management is not possible: A connection to the Directory is required");
            status.addStatus("KEY_MANAGEMENT_NOT_POSSIBLE", kmex.getMessageChain());
            throw kmex;
        }

        cmpSigningInfos = identityStore.getKeyInfos();
        i = cmpSigningInfos.iterator();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            if (cmpSigningInfo.getCertRecord().isUsed()) {
                continue;
            }
            if (EntrustEventReason.expired.equals(cmpSigningInfo.getEventReason())) {
                continue;
            }

            X509Certificate certificate = cmpSigningInfo.getCertificate();
            if (certificate == null) {
                continue;
            }

            if (isRevoked(certificate)) {
                cmpSigningInfo.setEventReason(EntrustEventReason.revoked);
                flag = true;
                continue;
            }
        }

        CredentialSource credentialSource = user.getCredentialReader().getSource();
        // Credential type 7 and writer type 4 are refused with the same message.
        if (credentialSource.getCredentialType() == 7) {
            reportPendingStatus(identityStore);
            UserKeyManagementException kmex = new UserKeyManagementException("Key management is not possible: The user has a PKCS12 format Digitaly Identity store or is attempting to write one; PKCS12 format Digital Identities are not managed");
            status.addStatus("KEY_MANAGEMENT_NOT_POSSIBLE", kmex.getMessageChain());
            throw kmex;
        }

        CredentialWriter credentialWriter = user.getCredentialWriter();
        if (credentialWriter != null) {
            PrivateKeyEncoder keyEncoder = credentialWriter.getPrivateKeyEncoder();
            if (keyEncoder.getWriterType() == 4) {
                reportPendingStatus(identityStore);
                UserKeyManagementException kmex = new UserKeyManagementException("Key management is not possible: The user has a PKCS12 format Digitaly Identity store or is attempting to write one; PKCS12 format Digital Identities are not managed");
                status.addStatus("KEY_MANAGEMENT_NOT_POSSIBLE", kmex.getMessageChain());
                throw kmex;
            }
        }

        boolean v2Upgrade = false;
        ClientSettings clientSettings = user.getClientSettings();
        // An upgrade is needed when valid client settings enable the V2 profile and the store is
        // still V1; errors reading the feature are ignored.
        if (clientSettings.isValid()) {
            try {
                if (clientSettings.isFeatureV2Profile()) {
                    if (identityStore.isV1Format()) {
                        v2Upgrade = true;
                        status.addStatus("V2_UPGRADE_REQUIRED", "The user's Digital Identity requires upgrade from V1-key-pair format to V2-key-pair format");
                    }
                }
            } catch (Exception et) {
            }
        }

        try {
            if (v2Upgrade) {
                // At login with nothing expired or revoked, an upgrade goes through
                // performKeyManagement with synchronizeInstead, which contacts the manager only if
                // the signing or decryption entry gets a reason; otherwise synchronization is
                // forced when flag is set.
                if (atLogin && !flag) {
                    final boolean localAllowStale = true;
                    final boolean localForceUpdate = false;
                    performKeyManagement(localAllowStale, localForceUpdate);
                } else {
                    synchronizeWithManager(flag);
                }
            } else if (identityStore.isV1Format()) {
                // V1 stores without an upgrade update keys directly; flag is passed as
                // forceSynchronize, which matters only on a hand-over.
                performKeyManagement(false, flag);
            } else {
                synchronizeWithManager(flag);
            }
        } catch (UserKeyManagementException kmex) {
            status.addStatus("KEY_MANAGEMENT_NOT_POSSIBLE", kmex.getMessageChain());
            throw new UserKeyManagementException("Key management is not possible", kmex);
        } catch (UserRecoverException rex) {
            status.addStatus("KEY_MANAGEMENT_FAILED", rex.getMessageChain());
            throw new UserRecoverException("Key management failed", rex);
        } catch (UserFatalException ex) {
            status.addStatus("KEY_MANAGEMENT_FAILED", ex.getMessageChain());
            throw new UserFatalException("Key management failed", ex);
        }
        markStatusOccurred();
    }

    private X509Certificate[] getUpdateRequiredCerts() {
        List cmpSigningInfos = identityStore.getKeyInfos();
        Iterator i = cmpSigningInfos.iterator();
        List certList = new ArrayList();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            if (getEntryUpdateReason(cmpSigningInfo) != null) {
                certList.add(cmpSigningInfo.getCertificate());
            }
        }
        return (X509Certificate[]) certList.toArray(new X509Certificate[certList.size()]);
    }

    /**
     * Looks the certificate up by issuer and serial; certificates not in the store give null.
     */
    private EntrustEventReason getCertUpdateReason(X509Certificate certificate) {
        Name issuerDN = (Name) certificate.getIssuerDN();
        BigInteger serialNumber = certificate.getSerialNumber();
        CmpSigningKeyInfo cmpSigningInfo = identityStore.findKeyInfo(issuerDN, serialNumber);
        if (cmpSigningInfo == null) {
            return null;
        }

        return getEntryUpdateReason(cmpSigningInfo);
    }

    private boolean hasUpdateRequired() {
        Iterator cmpSigningInfos = identityStore.getKeyInfos().iterator();
        while (cmpSigningInfos.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) cmpSigningInfos.next();
            if (getEntryUpdateReason(cmpSigningInfo) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears all reasons, then marks each given certificate 'other'. A certificate missing from
     * the store or superseded throws, naming its serial and issuer, before runKeyManagement; marks
     * set for earlier certificates stay. An empty array still runs key management.
     */
    private void applyCertificateUpdates(X509Certificate[] certificate) throws UserRecoverException, UserKeyManagementException, UserFatalException {
        clearEventReasons();
        for (int i = 0; i < certificate.length; i++) {
            X509Certificate x509Certificate = certificate[i];
            final Name issuerDN = (Name) x509Certificate.getIssuerDN();
            final BigInteger serialNumber = x509Certificate.getSerialNumber();
            try {
                CmpSigningKeyInfo cmpSigningInfo = identityStore.findKeyInfo(issuerDN, serialNumber);
                if (cmpSigningInfo == null) {
                    throw new UserKeyManagementException("The user's Digital Identity does not contain the indicated user key/certificate");
                }

                CertRecord certRecord = cmpSigningInfo.getCertRecord();
                if (certRecord.isUsed()) {
                    throw new UserKeyManagementException("The indicated key/certificate is not the latest entry in the certificate stream; only the latest entry in a given certificate stream can be updated");
                }

                cmpSigningInfo.setEventReason(EntrustEventReason.other);
            } catch (UserKeyManagementException ex) {
                throw new UserKeyManagementException((new StringBuffer()).append("Unable to update the user's key/certificate with serial number '").append(serialNumber).append("' and issuer DN '").append(issuerDN).append("'").toString(), ex);
            }
        }
        runKeyManagement(false);
    }

    /**
     * Sets 'other' on current entries and clears used ones, so every entry's reason is overwritten
     * before runKeyManagement.
     */
    private void markAllForUpdate() throws UserRecoverException, UserKeyManagementException, UserFatalException {
        List cmpSigningInfos = identityStore.getKeyInfos();
        Iterator i = cmpSigningInfos.iterator();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            CertRecord certRecord = cmpSigningInfo.getCertRecord();
            if (!certRecord.isUsed()) {
                cmpSigningInfo.setEventReason(EntrustEventReason.other);
                continue;
            }

            cmpSigningInfo.setEventReason((EntrustEventReason) null);
        }
        runKeyManagement(false);
    }

    /**
     * Superseded entries give null. With type settings present, entries from another type or
     * without a definition give null; without type settings, default thresholds are used.
     */
    private EntrustEventReason getEntryUpdateReason(CmpSigningKeyInfo cmpSigningInfo) {
        CertRecord certRecord = cmpSigningInfo.getCertRecord();
        if (certRecord.isUsed()) {
            return null;
        }

        EntrustCertDefnSettings certDefnSettings = null;
        if (typeSettings != null) {
            certDefnSettings = findCertDefnSettings(certRecord, typeSettings);
            if (certDefnSettings == null) {
                return null;
            }
        }

        X509Certificate certificate = cmpSigningInfo.getCertificate();
        EntrustEventReason eventReason = determineReason(certificate, certDefnSettings);
        return eventReason;
    }

    /**
     * True only when the definition enables an update date, now is not before that date, and the
     * certificate was issued before it: date on day 100, now day 120, notBefore day 90 gives true;
     * notBefore day 105 gives false.
     */
    private boolean isUpdateDue(X509Certificate x509certificate, EntrustCertDefnSettings certDefnSettings) {
        if ((certDefnSettings == null) || !certDefnSettings.isUpdDateEnabled()) {
            return false;
        }
        Date date = certDefnSettings.getUpdDate();
        if (date == null) {
            return false;
        }
        Date date1 = new Date();
        if (date1.before(date)) {
            return false;
        }
        Date date2 = x509certificate.getNotBefore();
        return date2.before(date);
    }

    /**
     * Finds the usable period (private-key usage period, or the certificate validity, possibly
     * shortened) and answers true only after both a proportional point and an absolute point have
     * passed.
     */
    private boolean isNearExpiry(X509Certificate x509certificate, EntrustCertDefnSettings certDefnSettings) {
        long notBeforeTime = 0;
        long notAfterTime = 0;
        try {
            // Any exception here, including an absent extension or a missing date, falls back to
            // the certificate validity.
            PrivateKeyUsagePeriod privateKeyUsagePeriod = (PrivateKeyUsagePeriod) x509certificate.getExtension(PrivateKeyUsagePeriod.oid);
            Date notBefore = privateKeyUsagePeriod.getNotBefore();
            Date notAfter = privateKeyUsagePeriod.getNotAfter();
            notBeforeTime = notBefore.getTime();
            notAfterTime = notAfter.getTime();
        } catch (Exception ex) {
            // Without a private-key usage period, signing keys are treated as usable for only part of the certificate lifetime
            Date x509notBefore = x509certificate.getNotBefore();
            Date x509notAfter = x509certificate.getNotAfter();
            notBeforeTime = x509notBefore.getTime();
            notAfterTime = x509notAfter.getTime();
            KeyUsage keyUsage = x509certificate.getKeyUsageExtension();
            // The lifetime is shortened when the certificate has no key-usage extension or has bit
            // value 1 or 2 set: a 1000-day certificate becomes 700 days.
            if (keyUsage == null || ((keyUsage.get() & 1) != 0 || (keyUsage.get() & 2) != 0)) {
                long spanMillis = notAfterTime - notBeforeTime;
                long renewalSpan = (long) (spanMillis * renewalFraction);
                notAfterTime = notBeforeTime + renewalSpan;
            }
        }

        double rolloverRemainingFraction = defaultRolloverFraction;
        long rolloverAbsoluteTimeMillis = hundredDaysMillis;

        // A definition percentage strictly between 0 and 100 replaces the 50% point and removes
        // the 100-day margin; 0, 100 or out-of-range values keep the defaults.
        if (certDefnSettings != null) {
            int rolloverPercentage = certDefnSettings.getUpdPercent();
            if (rolloverPercentage > 0 && rolloverPercentage < 100) {
                rolloverRemainingFraction = ((double) rolloverPercentage) / 100.0;
                rolloverAbsoluteTimeMillis = 0;
            }
        }

        // Defaults on a 700-day period: the proportional point is day 350 and the absolute point
        // day 600, so true after day 600. With 80%: points at day 560 and day 700, so true after
        // day 700.
        long computedRenewalTime = notBeforeTime + (long) ((notAfterTime - notBeforeTime) * rolloverRemainingFraction);
        long computedExpiryTime = notAfterTime - rolloverAbsoluteTimeMillis;

        long currentTime = System.currentTimeMillis();
        if (currentTime > computedRenewalTime && currentTime > computedExpiryTime) {
            return true;
        }
        return false;
    }

    /**
     * Only a RevocationException counts as revoked; other certification failures answer false.
     * Needs certVerifier from login.
     */
    private boolean isRevoked(X509Certificate x509certificate) {
        try {
            certVerifier.validate(x509certificate);
        } catch (RevocationException e) {
            return true;
        } catch (CertificationException e) {
        }
        return false;
    }

    /**
     * Strictly after notAfter; at the exact instant the certificate is not yet expired.
     */
    private boolean isExpired(X509Certificate x509certificate) {
        Date date = new Date();
        Date date1 = x509certificate.getNotAfter();
        return date.after(date1);
    }

    /**
     * Clears every entry, used or current.
     */
    private void clearEventReasons() {

        List cmpSigningInfos = identityStore.getKeyInfos();
        Iterator i = cmpSigningInfos.iterator();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();
            cmpSigningInfo.setEventReason((EntrustEventReason) null);
        }
    }

    /**
     * Precedence: expired, revoked, nearExpired, then forceUpdate for a passed definition update
     * date (markDefinitionUpdates uses defnUpdate for the same test). An expired and revoked
     * certificate reports expired. A null certificate gives null.
     */
    private EntrustEventReason determineReason(X509Certificate x509certificate, EntrustCertDefnSettings certDefnSettings) {
        if (x509certificate == null) {
            return null;
        }

        if (isExpired(x509certificate)) {
            return EntrustEventReason.expired;
        }

        if (isRevoked(x509certificate)) {
            return EntrustEventReason.revoked;
        }

        if (isNearExpiry(x509certificate, certDefnSettings)) {
            return EntrustEventReason.nearExpired;
        }

        if (isUpdateDue(x509certificate, certDefnSettings)) {
            return EntrustEventReason.forceUpdate;
        }

        return null;
    }

    /**
     * Picks the key that signs CMP messages. Entries without a certificate, with record key usage
     * lacking both value 1 (treated as signing) and value 2 (treated as encryption), barred by
     * definition policy, or expired are skipped; a null record key usage counts as wildcard. The
     * first current signing entry not marked revoked wins at once. Otherwise the order is:
     * latest-issued superseded signing entry, first current encryption entry, latest-issued
     * superseded encryption entry, first current wildcard entry, latest-issued superseded wildcard
     * entry. None at all throws.
     */
    private CmpSigningKeyInfo selectSigningEntry(IdentityStore parmTrialStore, boolean parmApplyCmpPolicy, EntrustCertTypeSettings trialTypeSettings) throws UserKeyManagementException {
        CmpSigningKeyInfo latestWildcardEntry = null;
        CmpSigningKeyInfo pendingLatestSigningEntry = null;
        CmpSigningKeyInfo latestSigningEntry = null;
        CmpSigningKeyInfo latestEncEntry = null;
        CmpSigningKeyInfo latestNonLatestEntry = null;

        List cmpSigningInfos = parmTrialStore.getKeyInfos();
        Iterator i = cmpSigningInfos.iterator();
        while (i.hasNext()) {
            CmpSigningKeyInfo cmpSigningInfo = (CmpSigningKeyInfo) i.next();

            X509Certificate certificate = cmpSigningInfo.getCertificate();
            if (certificate == null) {
                continue;
            }

            Integer keyUsageIndicators = cmpSigningInfo.getCertRecord().getKeyUsage();

            boolean certIndicatesSign = false;
            boolean certIndicatesEnc = false;
            boolean certIndicatesWildcard = keyUsageIndicators == null;
            if (!certIndicatesWildcard) {
                certIndicatesSign = (keyUsageIndicators.intValue() & 1) != 0;
                certIndicatesEnc = (keyUsageIndicators.intValue() & 2) != 0;
                if (!certIndicatesSign && !certIndicatesEnc) {
                    continue;
                }
            }

            CertRecord certRecord = cmpSigningInfo.getCertRecord();
            boolean isLatest = !certRecord.isUsed();

            // Policy may forbid signing CMP messages with this key, or with any key but the latest one
            if (parmApplyCmpPolicy) {
                EntrustCertDefnSettings certDefnSettings = findCertDefnSettings(certRecord, trialTypeSettings);
                if (certDefnSettings != null) {
                    if (certDefnSettings.isCMPSignCMP()) {
                        if (!isLatest) {
                            if (certDefnSettings.isCMPLatestSign()) {
                                continue;
                            }
                        }
                    } else {
                        continue;
                    }
                }
            }

            if (isExpired(certificate)) {
                continue;
            }

            if (isLatest) {
                // Current entries are checked only against their stored revoked reason; superseded
                // candidates go through isRevoked, and only when they would be kept.
                if (EntrustEventReason.revoked.equals(cmpSigningInfo.getEventReason())) {
                    continue;
                }

                if (certIndicatesSign) {
                    return cmpSigningInfo;
                } else if (certIndicatesEnc) {
                    if (pendingLatestSigningEntry == null) {
                        pendingLatestSigningEntry = cmpSigningInfo;
                    }
                } else {
                    if (latestWildcardEntry == null) {
                        latestWildcardEntry = cmpSigningInfo;
                    }
                }
            } else {
                if (certIndicatesSign) {
                    if (latestSigningEntry != null) {
                        X509Certificate latestSigningCert = latestSigningEntry.getCertificate();
                        Date latestSigningNotBefore = latestSigningCert.getNotBefore();
                        Date certNotBefore = certificate.getNotBefore();
                        // A superseded candidate replaces the kept one only when its notBefore is
                        // strictly later and it is not revoked; ties keep the first seen.
                        if (latestSigningNotBefore.before(certNotBefore)) {
                            if (!isRevoked(certificate)) {
                                latestSigningEntry = cmpSigningInfo;
                            }
                        }
                    } else {
                        if (!isRevoked(certificate)) {
                            latestSigningEntry = cmpSigningInfo;
                        }
                    }
                } else if (certIndicatesEnc) {
                    if (latestEncEntry != null) {
                        X509Certificate latestEncCert = latestEncEntry.getCertificate();
                        Date latestEncNotBefore = latestEncCert.getNotBefore();
                        Date certNotBefore = certificate.getNotBefore();
                        if (latestEncNotBefore.before(certNotBefore)) {
                            if (!isRevoked(certificate)) {
                                latestEncEntry = cmpSigningInfo;
                            }
                        }
                    } else {
                        if (!isRevoked(certificate)) {
                            latestEncEntry = cmpSigningInfo;
                        }
                    }
                } else {
                    if (latestNonLatestEntry != null) {
                        X509Certificate latestNonLatestCert = latestNonLatestEntry.getCertificate();
                        Date latestNonLatestNotBefore = latestNonLatestCert.getNotBefore();
                        Date certNotBefore = certificate.getNotBefore();
                        if (latestNonLatestNotBefore.before(certNotBefore)) {
                            if (!isRevoked(certificate)) {
                                latestNonLatestEntry = cmpSigningInfo;
                            }
                        }
                    } else {
                        if (!isRevoked(certificate)) {
                            latestNonLatestEntry = cmpSigningInfo;
                        }
                    }
                }
            }
        }

        if (latestSigningEntry != null) {
            return latestSigningEntry;
        }

        if (pendingLatestSigningEntry != null) {
            return pendingLatestSigningEntry;
        }

        if (latestEncEntry != null) {
            return latestEncEntry;
        }

        if (latestWildcardEntry != null) {
            return latestWildcardEntry;
        }

        if (latestNonLatestEntry != null) {
            return latestNonLatestEntry;
        }

        throw new UserKeyManagementException("The user does not have a valid signing private key that can be used to sign CMP messages");
    }
}
