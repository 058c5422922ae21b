/*
 * Signs on to a PKCS#11 token slot and loads a credential profile from it into a fresh
 * IdentityStore. login first runs readProfile, which opens a session, logs in, and reads named
 * entries, keys and certificates into a list of CmpSigningKeyInfo. It then runs loadApfFile, which
 * uses the auxiliary-profile flag, path, user name and secret that readProfile left in fields to
 * read an extra protected file from disk. Last, mergeKeyInfo combines both key lists into the
 * store. On failure the session is closed and sensitive state is cleared; on success a
 * LogoutListener receives the slot, session and login flag.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.TokenInfo;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

final class TokenProfile extends CredentialSource implements ProfileInfo {

    /**
     * Set from the token's 'Profile Version' entry. Values below 4 select the older layouts in
     * readProfile.
     */
    private int entrustProfileVersion;

    /**
     * True only when this object's own login call succeeded. A token that is already logged in
     * leaves it false, and the flag is passed to the LogoutListener.
     */
    private boolean loggedIn;

    /**
     * Keys from the auxiliary file. loadApfFile resets it to an empty list and clear empties it.
     */
    private List apfKeyInfo;

    /**
     * True when the CA certificate was only found by the second read, made after protection was
     * set up from the auxiliary secret.
     */
    private boolean publicCACerts;

    /**
     * True when user certificates were only found by a second read, made after protection was set
     * up from the auxiliary secret.
     */
    private boolean publicUserCerts;

    private int hashCount;

    private String macAlgorithm;

    /**
     * Holds the file's 'Protection' value at first, then is overwritten with the protection key
     * length in bits once the algorithm is set.
     */
    private int protection;

    private byte[] auxProtSecret;

    /**
     * readProfile normalizes it to 0 or 1, and only 1 makes loadApfFile read a file.
     */
    private int hasAuxProf;

    private Map passwordTokenEntries;

    private Map protectedEntries;

    private String entrustUser;

    private String entrustPath;

    private long slotId;

    private long sessionHandle;

    private JNIPKCS11 jnip11;

    private PKCS11LibraryConnection p11LibConn;

    /**
     * Splits the text into a map of name to value, one pair per line, cutting at the first '='. So
     * 'a=b=c' maps 'a' to 'b=c'. Empty text gives an empty map, and a repeated name keeps its last
     * value. Any non-empty line without '=' throws UserFatalException naming entryName.
     */
    private Map parseEntries(String entries, String entryName)
            throws UserFatalException {
        StringTokenizer st = new StringTokenizer(entries, "\n");
        Map result = new HashMap();
        while (st.hasMoreElements()) {
            String nvp = st.nextToken();
            if (nvp == null || nvp.length() == 0)
                continue;
            int i = nvp.indexOf('=');
            if (i == -1)
                throw new UserFatalException(
                        new StringBuffer()
                                .append(
                                        "The token entry '")
                                .append(
                                        entryName)
                                .append(
                                        "' must contain a string of entry-value pairs (<entry-name>=<value>\n<entry-name>=<value>)")
                                .toString());
            result.put(nvp.substring(0, i), nvp.substring(i + 1));
        }
        return result;
    }

    /**
     * Adds every key from both lists to identityStore once, matched by identifier through
     * CmpSigningKeyInfo.equals. When an auxiliary-file key has a token counterpart, the token's
     * object is added instead and borrows the file's certificate if it has none. The counterpart
     * is then removed from otherKeyInfo, so the second loop, which adds the leftover token keys,
     * skips it. The list passed in is changed. Example: file keys A, B and token keys B, C add A,
     * then token B, then C.
     */
    private void mergeKeyInfo(List otherKeyInfo) {
        Iterator iter = apfKeyInfo.iterator();
        for (; iter.hasNext();) {
            CmpSigningKeyInfo ki = (CmpSigningKeyInfo) iter.next();
            int i = otherKeyInfo.indexOf(ki);
            if (i == -1) {
                identityStore.addKeyInfo(ki);
            } else {
                CmpSigningKeyInfo other = (CmpSigningKeyInfo) otherKeyInfo.get(i);
                otherKeyInfo.remove(i);
                if (other.getCertificate() == null)
                    other.setChainCertificate(ki.getCertificate());
                identityStore.addKeyInfo(other);
            }
        }
        iter = otherKeyInfo.iterator();
        while (iter.hasNext()) {
            CmpSigningKeyInfo ki = (CmpSigningKeyInfo) iter.next();
            identityStore.addKeyInfo(ki);
        }
    }

    /**
     * Requires readProfile to have set hasAuxProf, entrustPath, entrustUser and auxProtSecret.
     * Reads the user's '.apf' file from that directory, sets its protection from the 'Password
     * Token' section and the auxiliary secret, and appends its keys to apfKeyInfo. With no
     * auxiliary profile or no such file it returns with the list empty. Any exception, including a
     * failed version check, is rethrown wrapped in UserFatalException. Once the file is opened,
     * its keys are destroyed on every exit.
     */
    private void loadApfFile() throws UserFatalException {
        ProtectedIniFile pif = null;
        try {
            // Created before any early return, so after this method getAPFKeyInfo and clear see a
            // list rather than null.
            apfKeyInfo = new ArrayList();
            if (hasAuxProf != 1)
                return;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(entrustPath,
                        new StringBuffer().append(entrustUser).append(".apf")
                                .toString()));
                pif = new ProtectedIniFile(fis);
            } catch (FileNotFoundException fnfe) {
                return;
            } finally {
                try {
                    fis.close();
                } catch (Exception exc) {
                }
            }
            protection = pif.getInteger("Password Token", "Protection", true);
            macAlgorithm = pif.getRawValue("Password Token", "MAC Algorithm",
                    true);
            hashCount = pif.getInteger("Password Token", "HashCount", true);
            int epv = pif.getInteger("Password Token", "Profile Version", true);
            // Only versions 3 and 4 are accepted, and the version then selects the legacy or the
            // current key loader.
            if (epv != 3 && epv != 4)
                throw new UserFatalException(
                        new StringBuffer()
                                .append(
                                        "Unsupported 'Profile Version'; supported - 3 or 4, found - ")
                                .append(
                                        epv)
                                .toString());
            try {
                pif.setProtectionAlgorithm(macAlgorithm, protection, hashCount);
            } catch (UserFatalException ufe) {
                throw new UserFatalException(
                        "The is an error in the 'Password Token' section", ufe);
            }
            // Overwrites the protection field with the key length that setProtectionAlgorithm
            // chose.
            protection = pif.getKeyLengthBits();
            pif.initFromSecret(auxProtSecret);
            if (epv < 4)
                ApfKeyInfoLoader.loadLegacy(pif, apfKeyInfo);
            else
                ApfKeyInfoLoader.loadCurrent(pif, apfKeyInfo);
            // Version 4 files also supply a certificate list, used only when the identity store
            // has no CA certificate list yet.
            if (epv > 3 && identityStore.getCaCertificates() == null) {
                List kil = ApfKeyInfoLoader.loadKeyInfo(pif);
                identityStore.setCaCertificates(kil);
            }
            return;
        } catch (Exception exc) {
            throw new UserFatalException(
                    new StringBuffer()
                            .append(
                                    "An error occured while reading from an Entrust Digital Identity in APF format")
                            .toString(), exc);
        } finally {
            if (pif != null)
                pif.destroyKeys();
            pif = null;
        }
    }

    /**
     * Opens a session on the slot, logs in, and reads the profile entries in a fixed order. Later
     * reads depend on fields set by earlier ones: the profile version, the auxiliary secret, and
     * where the user certificates were found. Returns the token's key infos. An exception whose
     * message contains CKR_PIN_INCORRECT becomes UserBadPasswordException; any other is wrapped in
     * UserFatalException. The token protection key is destroyed on every exit.
     */
    private List readProfile(User user, SecureStringBuffer ssb)
            throws UserBadPasswordException, UserFatalException {
        List result = new ArrayList();
        TokenCredentials tokenCreds = new TokenCredentials();
        try {
            jnip11 = p11LibConn.getJNIPKCS11();
            sessionHandle = jnip11.openSession(slotId, false);
            try {
                // A token with a protected authentication path takes the PIN itself, so null is
                // passed instead of the password.
                if (!jnip11.getTokenInfo(slotId).isFlagSet(TokenInfo.CKF_PROTECTED_AUTHENTICATION_PATH)) {
                    jnip11.login(sessionHandle,
                            JNIPKCS11.CKU_USER, ssb.toString());
                } else {
                    jnip11.login(sessionHandle,
                            JNIPKCS11.CKU_USER, null);
                }
                // Reached only when login succeeded. An already-logged-in session skips this line
                // and continues with loggedIn left false.
                markLoggedIn();
            } catch (UserAlreadyLoggedInException uale) {
            }
            tokenCreds.initializeDefault(p11LibConn, jnip11,
                    slotId, sessionHandle);
            setPassword(ssb);
            String tets = tokenCreds.readString(true,
                    "Password Token", true);
            passwordTokenEntries = parseEntries(tets,
                    "Password Token");
            // Profile Version must be present and must parse as an integer; either failure is
            // fatal.
            tets = (String) passwordTokenEntries.get("Profile Version");
            if (tets == null)
                throw new UserFatalException(
                        "The required entry 'Profile Version' in token entry 'Password Token' is missing");
            try {
                entrustProfileVersion = Integer.parseInt(tets);
            } catch (Exception ex) {
                throw new UserFatalException(
                        "The required entry 'Profile Version' in token entry 'Password Token' does not represent an integer");
            }
            tets = tokenCreds.readString(true, "Protected",
                    entrustProfileVersion > 3);
            // A missing 'Protected' entry is treated as empty text, which gives an empty map.
            protectedEntries = parseEntries(tets == null ? "" : tets, "Protected");
            tets = (String) protectedEntries.get("pwHistory");
            // Without a password history, a new PasswordRecord is seeded from the base class's
            // seed. Otherwise the Base64 value is decoded, and a malformed value is fatal.
            if (tets == null)
                identityStore.setPasswordRecord(new PasswordRecord(super.seed));
            else
                try {
                    byte[] phb = Util.Base64Decode(iaik.utils.Util
                            .toASCIIBytes(tets));
                    identityStore.setPasswordRecord(new PasswordRecord(phb));
                } catch (Exception ex) {
                    throw new UserFatalException(
                            "The required entry 'pwHistory' in token entry 'Protected' does not contain a properly formatted Password History",
                            ex);
                }
            tets = tokenCreds.readString(true, "Options", false);
            if (tets != null && tets.length() != 0) {
                Map options = parseEntries(tets, "Options");
                RolloverState rof = identityStore.getRolloverState();
                Map.Entry me;
                // The loop's update clause calls setOption with the entry the body has just
                // fetched, so each option pair is applied to the rollover state in turn.
                for (Iterator oi = options.entrySet().iterator(); oi.hasNext(); rof
                        .setOption((String) me.getKey(), (String) me
                                .getValue()))
                    me = (Map.Entry) oi.next();

            } else {
                // A missing or empty Options entry is not fatal; it only adds a status note for
                // the user.
                super.user.getStatus().addStatus(
                        "OPTIONS_NOT_AVAILABLE",
                        "The 'Options' entry in the Entrust token-based profile is missing or empty");
            }
            Integer tevi = tokenCreds.readInteger(true, "HasAuxProf", false);
            if (tevi == null)
                hasAuxProf = 0;
            else
                hasAuxProf = tevi.intValue();
            // Any value other than 1, for example 2, counts as no auxiliary profile.
            if (hasAuxProf != 1)
                hasAuxProf = 0;
            auxProtSecret = tokenCreds.readByteArray(true,
                    "AuxProtSecret", hasAuxProf == 1);
            entrustPath = tokenCreds.readString(false, "Entrust Path",
                    hasAuxProf == 1);
            entrustUser = tokenCreds.readString(false, "Entrust User",
                    hasAuxProf == 1);
            publicUserCerts = false;
            // The signing certificate is read first with true as the first argument. Only when
            // that finds nothing does the auxiliary secret become required; protection is then set
            // up from it and a second read is made with false.
            X509Certificate signingCert = tokenCreds.readCertificate(true,
                    "Signing Certificate", null, true, false);
            boolean userCertsPresent = signingCert != null;
            if (!userCertsPresent) {
                if (auxProtSecret == null)
                    throw new UserFatalException(
                            "The required entry 'AuxProtSecret' does not exist as a data object in the private memory of the token");
                tokenCreds.initProtection(auxProtSecret);
                signingCert = tokenCreds.readCertificate(false,
                        "Signing Certificate", null, true,
                        entrustProfileVersion < 4);
                userCertsPresent |= signingCert != null;
                // Records that user certificates came from this second read. The flag later
                // selects the same source for the other user certificates and tells the CA step
                // that protection is already set up.
                publicUserCerts = userCertsPresent;
            }
            if (signingCert != null) {
                TokenPrivateKey signingKey = tokenCreds.readPrivateKey("Signing Key");
                CmpSigningKeyInfo ki = new CmpSigningKeyInfo(signingKey, signingCert);
                // For profiles below version 4 a usage record is synthesized, marking the signing
                // key for verification and not used. Version 4 reads the record from the token by
                // identifier instead.
                if (entrustProfileVersion < 4) {
                    CertRecord cr = ki.getOtherData();
                    cr.setUsage("Verification");
                    cr.setUsed(Boolean.FALSE);
                } else {
                    CertRecord cr = tokenCreds.readOtherData(ki.getKeyIdentifier());
                    ki.setOtherData(cr);
                }
                result.add(ki);
            }
            // Read from the same source as the signing certificate. If no user certificate has
            // been found so far, a second read is tried.
            X509Certificate uc2 = tokenCreds.readCertificate(!publicUserCerts,
                    "User Certificate", null, true, entrustProfileVersion < 4);
            userCertsPresent |= uc2 != null;
            if (!userCertsPresent) {
                uc2 = tokenCreds.readCertificate(false, "Signing Certificate",
                        null, true, entrustProfileVersion < 4);
                userCertsPresent |= uc2 != null;
                publicUserCerts = userCertsPresent;
            }
            if (uc2 != null) {
                // The Certificate History value names, case-insensitively, the one private key
                // that is bound to the user certificate. Below version 4 that key is marked not
                // used and the others used. Example: keys A and B with history 'b' give B the
                // certificate with used false, and A used true.
                String historic = tokenCreds.readString(true,
                        "Certificate History", true);
                TokenPrivateKey encryKeys[] = tokenCreds
                        .readPrivateKeys("Private Keys", true);
                int count = encryKeys.length;
                for (int index = 0; index < count; index++) {
                    TokenPrivateKey kp = encryKeys[index];
                    String kid = tokenCreds.readKeyId("Private Keys",
                            kp.getObjectHandle());
                    boolean isEncryption = true;
                    CmpSigningKeyInfo ki;
                    if (historic == null || !historic.equalsIgnoreCase(kid)) {
                        ki = new CmpSigningKeyInfo(kp, kid);
                    } else {
                        isEncryption = false;
                        ki = new CmpSigningKeyInfo(kp, uc2);
                        // Cleared so that only the first matching key is tied to the certificate.
                        historic = null;
                    }
                    if (entrustProfileVersion < 4) {
                        CertRecord cr = ki.getOtherData();
                        cr.setUsage("Encryption");
                        cr.setUsed(Boolean.valueOf(isEncryption));
                    } else {
                        CertRecord cr = tokenCreds.readOtherData(ki
                                .getKeyIdentifier());
                        ki.setOtherData(cr);
                    }
                    result.add(ki);
                }
            }
            // Version 4 adds a 'Keys' list. Each key's usage record is read first, because its
            // isEncryption flag feeds the certificate lookup.
            if (entrustProfileVersion > 3) {
                TokenPrivateKey keyKeys[] = tokenCreds.readPrivateKeys("Keys", false);
                if (keyKeys != null) {
                    int count = keyKeys.length;
                    for (int index = 0; index < count; index++) {
                        TokenPrivateKey pk = keyKeys[index];
                        String kid = tokenCreds.readKeyId("Keys",
                                pk.getObjectHandle());
                        CmpSigningKeyInfo ki = new CmpSigningKeyInfo(pk, kid);
                        CertRecord other = tokenCreds.readOtherData(kid);
                        ki.setOtherData(other);
                        boolean isEncryption = other.isEncryption();
                        X509Certificate userCertTmp = tokenCreds
                                .readCertificate(!publicUserCerts,
                                        "Certificates", kid, false,
                                        !isEncryption && userCertsPresent);
                        userCertsPresent |= userCertTmp != null;
                        if (!userCertsPresent) {
                            userCertTmp = tokenCreds.readCertificate(false,
                                    "Certificates", kid, false, !isEncryption);
                            userCertsPresent |= userCertTmp != null;
                            publicUserCerts = userCertsPresent;
                        }
                        // setChainCertificate keeps the identifier read from the token, which
                        // setCertificate would replace. The certificate may be null.
                        ki.setChainCertificate(userCertTmp);
                        result.add(ki);
                    }
                }
            }
            publicCACerts = false;
            X509Certificate caCert = tokenCreds.readCertificate(true,
                    "CA Certificates", null, true, false);
            // When the first read finds no CA certificate, the auxiliary secret becomes mandatory.
            if (caCert == null) {
                if (auxProtSecret == null)
                    throw new UserFatalException(
                            "The required entry 'AuxProtSecret' does not exist as a data object in the private memory of the token");
                // publicUserCerts is set only on paths that already ran initProtection at the
                // signing-certificate step, so setup is not repeated.
                if (!publicUserCerts)
                    tokenCreds.initProtection(auxProtSecret);
                publicCACerts = true;
                caCert = tokenCreds.readCertificate(false, "CA Certificates",
                        null, true, true);
            }
            identityStore.setCaCertificate(caCert);
            // Root and intermediate CA certificates are read from the same source as the CA
            // certificate.
            X509Certificate rootCert = tokenCreds.readCertificate(
                    !publicCACerts, "ROOT CA", null, true, false);
            identityStore.setRootCaCertificate(rootCert);
            List cas = tokenCreds.readCertificates(!publicCACerts,
                    "Intermediate CA Certificates", false);
            identityStore.setCaCertificates(cas);
        } catch (Exception exc) {
            // Exceptions thrown inside the try are caught here too. Only the message text decides
            // whether the result is a bad-password or a fatal error.
            if (exc.getMessage() != null
                    && exc.getMessage().indexOf("CKR_PIN_INCORRECT") != -1)
                throw new UserBadPasswordException("Incorrect Password!");
            throw new UserFatalException(
                    "An error occured while reading from an Entrust Digital Identity on a Cryptoki device",
                    exc);
        } finally {
            // Runs on success and failure alike, so the key that initProtection set up does not
            // outlive the read.
            tokenCreds.destroyProtectionKey();
            tokenCreds = null;
        }
        return result;
    }

    void markLoggedIn() {
        loggedIn = true;
    }

    public int getEntrustProfileVersion() {
        return entrustProfileVersion;
    }

    public List getAPFKeyInfo() {
        return apfKeyInfo;
    }

    public boolean isPublicCACerts() {
        return publicCACerts;
    }

    public boolean isPublicUserCerts() {
        return publicUserCerts;
    }

    int getHashCount() {
        return hashCount;
    }

    String getMacAlgorithm() {
        return macAlgorithm;
    }

    int getProtection() {
        return protection;
    }

    byte[] getAuxProtSecret() {
        return auxProtSecret;
    }

    int getHasAuxProf() {
        return hasAuxProf;
    }

    Map getPasswordTokenEntries() {
        return passwordTokenEntries;
    }

    Map getProtectedEntries() {
        return protectedEntries;
    }

    String getEntrustUser() {
        return entrustUser;
    }

    String getEntrustPath() {
        return entrustPath;
    }

    public long getSlotId() {
        return slotId;
    }

    public long getSessionHandle() {
        return sessionHandle;
    }

    public JNIPKCS11 getJNIP11() {
        return jnip11;
    }

    public PKCS11LibraryConnection getP11LibConn() {
        return p11LibConn;
    }

    int getCredentialType() {
        return 6;
    }

    /**
     * Clears the base class state, wipes the auxiliary secret, and destroys and removes each
     * auxiliary-file key. The list object itself remains, empty.
     */
    void clear() {
        super.clear();
        SecureUtils.wipe(auxProtSecret);
        auxProtSecret = null;
        if (apfKeyInfo != null) {
            for (Iterator iter = apfKeyInfo.iterator(); iter.hasNext();) {
                CmpSigningKeyInfo cmpSigningKeyInfo = (CmpSigningKeyInfo) iter
                        .next();
                if (cmpSigningKeyInfo != null)
                    cmpSigningKeyInfo.destroyKey();
                iter.remove();
            }

        }
    }

    /**
     * Builds a fresh IdentityStore on each call, then reads the token profile, reads the auxiliary
     * file and merges the keys. This order matters because loadApfFile needs fields set by
     * readProfile, and mergeKeyInfo needs both lists. A fatal error logs out, closes the session
     * and clears secrets; a bad password only closes the session. Failures during this cleanup are
     * ignored. Only a successful call registers a LogoutListener with the slot, session and
     * loggedIn flag.
     */
    void login(User user, SecureStringBuffer ssb)
            throws UserBadPasswordException, UserFatalException {
        super.user = user;
        identityStore = new IdentityStore();
        try {
            List ki = readProfile(user, ssb);
            loadApfFile();
            mergeKeyInfo(ki);
        } catch (UserFatalException ex) {
            try {
                jnip11.logout(sessionHandle);
            } catch (Exception exc) {
            }
            try {
                jnip11.closeSession(sessionHandle);
            } catch (Exception exc) {
            }
            clear();
            throw ex;
        } catch (UserBadPasswordException ex) {
            try {
                jnip11.closeSession(sessionHandle);
            } catch (Exception exc) {
            }
            throw ex;
        }
        user.addLogoutListener(new LogoutListener(p11LibConn, slotId,
                sessionHandle, loggedIn));
    }

    void verifyUser(User user, SecureStringBuffer ssb) {
    }

    /**
     * Only records the library and slot; no session is opened until login.
     */
    TokenProfile(PKCS11LibraryConnection library, long slotid) {
        p11LibConn = library;
        slotId = slotid;
    }
}
