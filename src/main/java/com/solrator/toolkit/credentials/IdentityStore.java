package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The content of a digital identity: the user's keys with their certificates and records (the latest
 * ones and the history a key update leaves), the issuing CA, root and intermediate CA certificates, the
 * password history, the key-management options and the certificate type of the Security Manager's
 * policy (none: a store of the first, key-pair format). A key signs when its certificate's key usage
 * has digitalSignature or nonRepudiation, it decrypts when it has keyEncipherment, dataEncipherment or
 * keyAgreement; a key without a recorded key usage does both.
 */
final class IdentityStore {

    /**
     * Masks that has() tests against a certificate's key usage; any one set bit is a match. The
     * sign mask is 3 (1|2) and the decrypt mask is 28 (4|8|16).
     */
    private static final int signBits = 1 | 2;
    private static final int decryptBits = 4 | 8 | 16;

    private List keyInfos = new ArrayList();
    private X509Certificate caCertificate;
    private X509Certificate rootCaCertificate;
    private List caCertificates = new ArrayList();
    private PasswordRecord passwordRecord;
    private RolloverState rolloverState = new RolloverState();
    private BigInteger certTypeId;
    private IdentityProfile profile = new IdentityProfile();

    IdentityStore() {
    }

    /** An empty store whose password history starts with the password. */
    IdentityStore(SecureStringBuffer password) {
        // PasswordRecord(null) starts with an empty history at day 0. addPassword with keep 1 then
        // holds only this password's digest, and today as the day.
        passwordRecord = new PasswordRecord(null);
        passwordRecord.addPassword(password, 1);
    }

    /** A copy whose entries, records and options can change without changing the source. */
    IdentityStore(IdentityStore source) {
        // The key infos, the CA list, the password record and the options get new instances, so
        // changes to them stay in the copy. Certificates, the certificate type and the profile are
        // the source's own objects.
        for (Iterator i = source.keyInfos.iterator(); i.hasNext();)
            keyInfos.add(new CmpSigningKeyInfo((CmpSigningKeyInfo) i.next()));
        caCertificate = source.caCertificate;
        rootCaCertificate = source.rootCaCertificate;
        caCertificates = source.caCertificates == null ? null : new ArrayList(source.caCertificates);
        passwordRecord = source.passwordRecord == null ? null : new PasswordRecord(source.passwordRecord.getBytes());
        rolloverState = new RolloverState(source.rolloverState);
        certTypeId = source.certTypeId;
        profile = source.profile;
    }

    /**
     * The identity a Security Manager session created or recovered: its key infos (of each kind the
     * first, the newest, is the latest; the others are history), its CA certificate and policy.
     */
    IdentityStore(EntrustPKIXCMPv1 session, SecureStringBuffer password) throws KeyException {
        // this(password) runs first, so the password history exists before the session's key infos
        // are added.
        this(password);
        applySession(session);
        // Key infos come newest first. Each later entry of a kind already seen is marked used,
        // which moves it to the history. A key with no recorded key usage counts as signing here.
        boolean signing = false, decryption = false;
        for (Iterator i = keyInfos.iterator(); i.hasNext();) {
            CmpSigningKeyInfo ki = (CmpSigningKeyInfo) i.next();
            boolean signs = has(ki, signBits);
            // True when a newer entry of the same kind came earlier in the list.
            if (signs ? signing : decryption)
                ki.getCertRecord().setUsed(Boolean.TRUE);
            signing |= signs;
            decryption |= !signs;
        }
        caCertificate = session.getImmediateCaCertificate();
        // Without cert-type settings, certTypeId stays null and the store has the key-pair format.
        if (session.getCertTypeSettings() != null)
            certTypeId = session.getCertTypeSettings().getCerttype().getId();
        rolloverState.setEventIdentifier(session.getEventIdentifier());
        if (session.getEventInfo() != null)
            rolloverState.setEventIndicator(session.getEventInfo().getEventIndicator());
    }

    /**
     * Adds the key infos a session's certificate exchange returned, as provider keys, named
     * "Verification" or "Encryption" (their usage) by what their keys do.
     */
    void applySession(EntrustPKIXCMPv1 session) throws KeyException {
        for (Iterator i = session.getPendingKeyInfos().iterator(); i.hasNext();) {
            CmpSigningKeyInfo ki = (CmpSigningKeyInfo) i.next();
            // If this throws KeyException, this key info and all later ones are not added, but
            // earlier ones stay.
            ki.toProviderKey();
            // A usage already recorded is kept. A key without key usage is named "Verification".
            if (ki.getCertRecord().getUsage() == null)
                ki.getCertRecord().setUsage(has(ki, signBits) ? "Verification" : "Encryption");
            keyInfos.add(ki);
        }
    }

    /** Takes the content of another store (a trial copy that is now the identity). */
    void commit(IdentityStore store) {
        // This store takes the other store's lists and records themselves, not copies. The profile
        // remains this store's own.
        keyInfos = store.keyInfos;
        caCertificate = store.caCertificate;
        rootCaCertificate = store.rootCaCertificate;
        caCertificates = store.caCertificates;
        passwordRecord = store.passwordRecord;
        rolloverState = store.rolloverState;
        certTypeId = store.certTypeId;
    }

    /** Destroys the keys and forgets the entries. */
    void wipe() {
        // Keys are destroyed before the list is cleared. The list object stays the same, so anyone
        // holding it sees it empty.
        for (Iterator i = keyInfos.iterator(); i.hasNext();)
            ((CmpSigningKeyInfo) i.next()).destroyKey();
        keyInfos.clear();
    }

    void addKeyInfo(CmpSigningKeyInfo keyInfo) {
        keyInfos.add(keyInfo);
    }

    /** All entries, latest and history. */
    List getKeyInfos() {
        // The live list: adding to it or removing from it changes the store.
        return keyInfos;
    }

    private static boolean has(CmpSigningKeyInfo ki, int bits) {
        Integer usage = ki.getCertRecord().getKeyUsage();
        // A missing key usage matches both masks.
        return usage == null || (usage.intValue() & bits) != 0;
    }

    /** The latest entry with a certificate whose key does the given kind of operation. */
    private CmpSigningKeyInfo latest(int bits) {
        for (Iterator i = keyInfos.iterator(); i.hasNext();) {
            CmpSigningKeyInfo ki = (CmpSigningKeyInfo) i.next();
            // Entries without a certificate and used entries are skipped, so the first remaining
            // match in list order wins.
            if (ki.getCertificate() != null && !ki.getCertRecord().isUsed() && has(ki, bits))
                return ki;
        }
        return null;
    }

    CmpSigningKeyInfo getSigningKeyInfo() {
        return latest(signBits);
    }

    CmpSigningKeyInfo getDecryptionKeyInfo() {
        return latest(decryptBits);
    }

    /** Every entry, latest or history, whose key decrypts. */
    List getDecryptionKeyInfos() {
        // Unlike latest(), this needs a private key but neither a certificate nor an unused
        // record.
        List list = new ArrayList();
        for (Iterator i = keyInfos.iterator(); i.hasNext();) {
            CmpSigningKeyInfo ki = (CmpSigningKeyInfo) i.next();
            if (ki.getPrivateKey() != null && has(ki, decryptBits))
                list.add(ki);
        }
        return list;
    }

    /** The entry of the certificate with that issuer and serial number, null if none. */
    CmpSigningKeyInfo findKeyInfo(Name issuer, BigInteger serialNumber) {
        return find(keyInfos, CmpSigningKeyInfo.issuerSerialIdentifier(issuer, serialNumber));
    }

    /** The decryption entry of the certificate with that issuer and serial number, null if none. */
    CmpSigningKeyInfo findDecryptionKeyInfo(Name issuer, BigInteger serialNumber) {
        return find(getDecryptionKeyInfos(), CmpSigningKeyInfo.issuerSerialIdentifier(issuer, serialNumber));
    }

    private static CmpSigningKeyInfo find(List list, String keyIdentifier) {
        for (Iterator i = list.iterator(); i.hasNext();) {
            CmpSigningKeyInfo ki = (CmpSigningKeyInfo) i.next();
            // An entry whose key identifier is null never matches.
            if (keyIdentifier.equals(ki.getKeyIdentifier()))
                return ki;
        }
        return null;
    }

    /** The entry whose certificate has that serial number, null if none. */
    CmpSigningKeyInfo findKeyInfo(BigInteger serialNumber) {
        for (Iterator i = keyInfos.iterator(); i.hasNext();) {
            CmpSigningKeyInfo ki = (CmpSigningKeyInfo) i.next();
            // Matching is on the serial number alone, ignoring the issuer; the first such entry in
            // list order is returned.
            if (ki.getCertificate() != null && ki.getCertificate().getSerialNumber().equals(serialNumber))
                return ki;
        }
        return null;
    }

    X509Certificate getCaCertificate() {
        return caCertificate;
    }

    void setCaCertificate(X509Certificate caCertificate) {
        this.caCertificate = caCertificate;
    }

    /** The root CA certificate, null when the issuing CA is the root. */
    X509Certificate getRootCaCertificate() {
        return rootCaCertificate;
    }

    void setRootCaCertificate(X509Certificate rootCaCertificate) {
        this.rootCaCertificate = rootCaCertificate;
    }

    /** The intermediate CA certificates between the issuing CA and the root. */
    List getCaCertificates() {
        return caCertificates;
    }

    void setCaCertificates(List caCertificates) {
        this.caCertificates = caCertificates;
    }

    PasswordRecord getPasswordRecord() {
        return passwordRecord;
    }

    void setPasswordRecord(PasswordRecord passwordRecord) {
        this.passwordRecord = passwordRecord;
    }

    RolloverState getRolloverState() {
        return rolloverState;
    }

    /** The certificate type of the Security Manager's policy, null for a store of key-pair format. */
    BigInteger getCertTypeId() {
        return certTypeId;
    }

    void setCertTypeId(BigInteger certTypeId) {
        this.certTypeId = certTypeId;
    }

    /** Whether the store has the first, key-pair format (no certificate type). */
    boolean isV1Format() {
        return certTypeId == null;
    }

    /** The profile entries of the identity (none for an identity read from PKCS#12). */
    IdentityProfile getProfile() {
        return profile;
    }

    /** What the identity has in the CryptoAPI stores. */
    CapiIdentity getCapiIdentity() {
        // Builds a new CapiIdentity on every call.
        return new CapiIdentity(this);
    }

    /** The subject of the signing certificate, else of the first certificate. */
    Name getUserDN() {
        // Falls back to the first entry in list order that has a certificate, whether used or not.
        // The result is null if no entry has one.
        CmpSigningKeyInfo ki = getSigningKeyInfo();
        for (Iterator i = keyInfos.iterator(); ki == null && i.hasNext();) {
            ki = (CmpSigningKeyInfo) i.next();
            if (ki.getCertificate() == null)
                ki = null;
        }
        return ki == null ? null : (Name) ki.getCertificate().getSubjectDN();
    }
}
