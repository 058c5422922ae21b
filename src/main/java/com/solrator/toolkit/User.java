package com.solrator.toolkit;

import com.solrator.toolkit.credentials.CredentialReader;
import com.solrator.toolkit.credentials.CredentialWriter;
import com.solrator.toolkit.credentials.DigitalIdentity;
import com.solrator.toolkit.credentials.LogoutListener;
import com.solrator.toolkit.credentials.StreamProfileReader;
import com.solrator.toolkit.credentials.UserStatus;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserCertificateRevokedException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.utils.Base64Exception;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A user of the toolkit: logs in with a credential reader (a PKCS#12 file, a profile, a token, or the
 * Security Manager creating or recovering the user) and then gives out the user's keys and
 * certificates. Online (with a directory, and the Security Manager for key management, set by
 * setConnections) the keys are updated when due; the user's credential writer writes the identity where
 * it changes. The connections file is an INI file:
 *
 * <pre>
 * [Ldap]
 * LdapServer=127.0.0.1+389
 * [Authority]
 * Authority=127.0.0.1+829
 * </pre>
 */
public class User {

    /** login result: the password does not follow the password rules */
    private static final int passwordNotValid = 0x100;
    /** login result: the password has expired */
    private static final int passwordExpired = 0x20;

    /**
     * Null while logged out. A non-null identity may still report itself as not logged on.
     */
    private DigitalIdentity identity;
    private LdapDirectory directory;
    private ManagerTransport managerTransport;
    private CredentialReader credentialReader;
    private CredentialWriter credentialWriter;
    private final ClientSettings clientSettings = new ClientSettings();
    private final Hashtable extensionTestlets = new Hashtable();
    private final Hashtable policyCertCache = new Hashtable();
    private final List logoutListeners = new ArrayList();

    public User() {
    }

    /**
     * Logs the user in from the profile file, online with the connections of the INI file (see
     * setConnections; offline when null).
     */
    public User(String profileLocation, SecureStringBuffer password, String iniLocation) throws IOException,
        UserCertificateRevokedException, UserFatalException, UserBadPasswordException {
        // Set before the login so that the login can already use the directory and the Security
        // Manager.
        if (iniLocation != null)
            setConnections(iniLocation);
        // If setConnections throws, no stream is opened. Once opened, it is closed in finally
        // whether the login succeeds or fails.
        InputStream in = new FileInputStream(profileLocation);
        try {
            login(new StreamProfileReader(in), password);
        } catch (CertificateException e) {
            throw new UserFatalException("The user could not log in from '" + profileLocation + "'", e);
        } finally {
            in.close();
        }
    }

    /**
     * Logs the user in. The identity comes from the reader; the result has bit 0x100 set when the
     * password does not follow the password rules and 0x20 when it has expired (the user must change
     * it).
     */
    public int login(CredentialReader reader, SecureStringBuffer password) throws CertificateException,
        UserCertificateRevokedException, UserFatalException, UserBadPasswordException {
        // A second login without a logout is refused, and the current identity stays.
        if (identity != null)
            throw new UserFatalException("The user is already logged in");
        // Kept even if the login below fails.
        credentialReader = reader;
        // Assigned before the reader runs: the login gets this user, and loggedIn() must return
        // the identity while it is being written.
        identity = new DigitalIdentity();
        try {
            identity.login(reader, this, password, false);
        } catch (Exception e) {
            // A failed login leaves the user logged out, so login can be called again.
            identity = null;
            throw e;
        }
        UserStatus status = identity.getUserStatus();
        // Both conditions give 0x120, and neither gives 0.
        return (status.isStatusPresent("PASSWORD_NOT_VALID") ? passwordNotValid : 0)
            | (status.isStatusPresent("PASSWORD_EXPIRED") ? passwordExpired : 0);
    }

    public void logout() throws UserNotLoggedInException {
        // Throws before anything changes if nobody is logged in.
        DigitalIdentity loggedOut = loggedIn();
        // Cleared before the identity's logout. If that logout throws, the user is still logged
        // out, but the listeners are neither called nor removed.
        identity = null;
        loggedOut.logout();
        for (int i = 0; i < logoutListeners.size(); i++)
            ((LogoutListener) logoutListeners.get(i)).userLoggedOut();
        // Listeners hear one logout only and must be added again for the next one.
        logoutListeners.clear();
    }

    public boolean isLoggedIn() {
        // Also requires the identity to be logged on. loggedIn() checks only for null, so the
        // getters work even where this returns false.
        return identity != null && identity.isLoggedOn();
    }

    /** The identity, also while login writes it. */
    private DigitalIdentity loggedIn() throws UserNotLoggedInException {
        if (identity == null)
            throw new UserNotLoggedInException("The user is not logged in");
        return identity;
    }

    DigitalIdentity getDigitalIdentity() throws UserNotLoggedInException {
        return loggedIn();
    }

    /** Reads the addresses of the directory and of the Security Manager ("host+port") from an INI file. */
    public void setConnections(String iniLocation) throws FileNotFoundException, UserFatalException {
        IniFile ini = new IniFile(iniLocation);
        String ldap = ini.getString("Ldap", "LdapServer");
        String authority = ini.getString("Authority", "Authority");
        try {
            // A value without '+' or with a non-numeric port throws a RuntimeException, which is
            // reported as UserFatalException.
            directory = ldap.equals("") ? null
                : new JNDIDirectory(ldap.substring(0, ldap.indexOf('+')), Integer.parseInt(ldap.substring(ldap.indexOf('+') + 1)));
            // If the Ldap value fails, neither connection changes. If only the Authority value
            // fails, the new directory is already set.
            managerTransport = authority.equals("") ? null
                : new ManagerTransport(authority.substring(0, authority.indexOf('+')),
                    Integer.parseInt(authority.substring(authority.indexOf('+') + 1)));
        } catch (RuntimeException e) {
            throw new UserFatalException("The connections in '" + iniLocation + "' are not of the form host+port", e);
        }
    }

    public void setConnections(LdapDirectory directory, ManagerTransport managerTransport) {
        this.directory = directory;
        this.managerTransport = managerTransport;
    }

    public LdapDirectory getDirectory() {
        return directory;
    }

    public ManagerTransport getManagerTransport() {
        return managerTransport;
    }

    /** Whether the user has a directory, which key management needs. */
    public boolean isOnline() {
        // Depends only on the directory, so managerTransport may still be null while online.
        return directory != null;
    }

    public CredentialReader getCredentialReader() {
        return credentialReader;
    }

    public CredentialWriter getCredentialWriter() {
        return credentialWriter;
    }

    public void setCredentialWriter(CredentialWriter credentialWriter) {
        this.credentialWriter = credentialWriter;
    }

    /** Writes the logged in identity with the credential writer (setCredentialWriter). */
    public void write() throws UserNotLoggedInException, UserFatalException {
        loggedIn().write();
    }

    public ClientSettings getClientSettings() {
        return clientSettings;
    }

    /** The policy settings the Security Manager gave, kept for the user's later logins. */
    public Hashtable getPolicyCertCache() {
        return policyCertCache;
    }

    /** The testlets, by extension identifier, for critical extensions the certificate verifier meets. */
    public Hashtable getExtensionTestlets() {
        return extensionTestlets;
    }

    /** The conditions of the logged in identity, null when no user is logged in. */
    public UserStatus getStatus() {
        // Returns null instead of throwing, unlike the getters.
        return identity == null ? null : identity.getUserStatus();
    }

    public void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public X509Certificate getVerificationCertificate() throws UserNotLoggedInException {
        return loggedIn().getVerificationCertificate();
    }

    public X509Certificate getEncryptionCertificate() throws UserNotLoggedInException {
        return loggedIn().getEncryptionCertificate();
    }

    public PrivateKey getSigningKey() throws UserNotLoggedInException {
        return loggedIn().getSigningKey();
    }

    public PrivateKey getDecryptionKey() throws UserNotLoggedInException {
        return loggedIn().getDecryptionKey();
    }

    public X509Certificate getCaCertificate() throws UserNotLoggedInException {
        return loggedIn().getCaCertificate();
    }

    /** The CA certificates from the user's issuing CA up to the root. */
    public X509Certificate[] getCaCertificateChain() throws UserNotLoggedInException {
        // Walks from the user's issuing CA upward. For each CA the identity's root is preferred as
        // issuer. Otherwise the first certificate in the graph whose subject matches the CA's
        // issuer name is used, so among same-named issuers the first one found wins.
        DigitalIdentity id = loggedIn();
        X509Certificate root = id.getRootCertificate();
        X509Certificate[] known = CertificateGraph.Graph().getCertificates();
        List chain = new ArrayList();
        // The walk stops at a repeated certificate, so certificates that issue each other cannot
        // loop. It also stops when no issuer is found.
        for (X509Certificate ca = id.getCaCertificate(); ca != null && !chain.contains(ca);) {
            chain.add(ca);
            X509Certificate issuer = null;
            // The root is never taken as its own issuer.
            if (root != null && !ca.equals(root) && ca.getIssuerDN().equals(root.getSubjectDN()))
                issuer = root;
            // A self-issued CA ends the chain without searching the graph.
            for (int i = 0; issuer == null && !ca.isSelfIssued() && i < known.length; i++)
                if (known[i].getSubjectDN().equals(ca.getIssuerDN()))
                    issuer = known[i];
            ca = issuer;
        }
        // Empty when the identity has no CA certificate.
        return (X509Certificate[]) chain.toArray(new X509Certificate[chain.size()]);
    }

    public Name[] getDecryptionIssuers() throws UserNotLoggedInException, CodingException, Base64Exception {
        return loggedIn().getDecryptionIssuers();
    }

    public String[] getDecryptionSerialNumbers() throws UserNotLoggedInException {
        return loggedIn().getDecryptionSerialNumbers();
    }

    /** Validates certificates to the user's root CA. */
    public ValidationInfo getCertificateStore() throws UserNotLoggedInException {
        return loggedIn().getCertVerifier().getCertificateStore();
    }

    public void changePassword(SecureStringBuffer oldPassword, SecureStringBuffer newPassword)
        throws UserNotLoggedInException, UserBadPasswordException, UserFatalException {
        loggedIn().changePassword(oldPassword, newPassword);
    }

    public boolean encryptionKeyUpdateRequired() throws UserNotLoggedInException {
        return updateRequired(getEncryptionCertificate());
    }

    public boolean signingKeyUpdateRequired() throws UserNotLoggedInException {
        return updateRequired(getVerificationCertificate());
    }

    private boolean updateRequired(X509Certificate certificate) throws UserNotLoggedInException {
        // A user without that certificate never needs an update. Any non-null answer means the
        // update is due.
        return certificate != null && loggedIn().isUserKeyUpdateRequired(certificate) != null;
    }

    /** Updates the encryption key and certificate; false if the user has none. */
    public boolean updateEncryptionKeys() throws UserNotLoggedInException, UserFatalException {
        return update(getEncryptionCertificate());
    }

    /** Updates the signing key and verification certificate; false if the user has none. */
    public boolean updateSigningKeys() throws UserNotLoggedInException, UserFatalException {
        return update(getVerificationCertificate());
    }

    private boolean update(X509Certificate certificate) throws UserNotLoggedInException, UserFatalException {
        // Returns false instead of throwing when the user has no such certificate.
        if (certificate == null)
            return false;
        try {
            // One certificate per call. A key management failure is reported as
            // UserFatalException.
            loggedIn().updateUserKeysAndCerts(new X509Certificate[] { certificate });
        } catch (UserKeyManagementException e) {
            throw new UserFatalException("The keys cannot be updated", e);
        }
        return true;
    }
}
