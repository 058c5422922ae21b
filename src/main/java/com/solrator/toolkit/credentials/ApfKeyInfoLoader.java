package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureUtils;

import iaik.x509.X509Certificate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The keys of the APF file beside a token profile, as protected entries of a ProtectedIniFile keyed
 * by the token's AuxProtSecret: in section "Keys", for the n-th key (from 0) its PKCS#8 encoding
 * "Key<n>", its key identifier "KeyId<n>" and its certificate "Certificate<n>" if it has one; from
 * profile version 4 on also its CertRecord "Record<n>" in section "Cert Records" and the intermediate
 * CA certificates "Certificate<n>" in section "Intermediate CA Certificates".
 */
final class ApfKeyInfoLoader {

    private ApfKeyInfoLoader() {
    }

    static void writeKeys(ProtectedIniFile file, List keyInfos) throws UserFatalException {
        // One index n names all entries of a key, so load reads keys back in list order.
        for (int n = 0; n < keyInfos.size(); n++) {
            CmpSigningKeyInfo keyInfo = (CmpSigningKeyInfo) keyInfos.get(n);
            byte[] key = PrivateKeyEncoder.getKeyBytes(keyInfo.getKey());
            try {
                file.setProtectedEntry("Keys", "Key" + n, key);
            } finally {
                // The plain key encoding is wiped even when storing it fails.
                SecureUtils.wipe(key);
            }
            file.setProtectedString("Keys", "KeyId" + n, keyInfo.getKeyIdentifier());
            // A key without a certificate writes no Certificate entry; load then reads null for
            // it.
            if (keyInfo.getCertificate() != null)
                file.setProtectedCertificate("Keys", "Certificate" + n, keyInfo.getCertificate());
        }
    }

    static void writeCertRecords(ProtectedIniFile file, List keyInfos) throws UserFatalException {
        // Records use the key's index, so load pairs each record with its key.
        for (int n = 0; n < keyInfos.size(); n++)
            file.setProtectedString("Cert Records", "Record" + n, ((CmpSigningKeyInfo) keyInfos.get(n)).getCertRecord().toEncodedString());
    }

    static void writeIntermediateCertificates(ProtectedIniFile file, List certificates) throws UserFatalException {
        int n = 0;
        // A null list writes nothing; entries are numbered from 0.
        for (Iterator i = certificates == null ? new ArrayList().iterator() : certificates.iterator(); i.hasNext(); n++)
            file.setProtectedCertificate("Intermediate CA Certificates", "Certificate" + n, (X509Certificate) i.next());
    }

    /** Profile version 3: keys without records; a key's usage follows its certificate's key usage. */
    static void loadLegacy(ProtectedIniFile file, List keyInfos) throws UserFatalException {
        load(file, keyInfos, false);
    }

    static void loadCurrent(ProtectedIniFile file, List keyInfos) throws UserFatalException {
        load(file, keyInfos, true);
    }

    /** The intermediate CA certificates. */
    static List loadKeyInfo(ProtectedIniFile file) throws UserFatalException {
        List certificates = new ArrayList();
        // Reads Certificate0, Certificate1, ... up to the first missing one, so a gap ends the
        // list.
        for (X509Certificate c; (c = file.getProtectedCertificate("Intermediate CA Certificates", "Certificate" + certificates.size(), false)) != null;)
            certificates.add(c);
        return certificates;
    }

    /**
     * records selects the current layout (with Cert Records) or the legacy one.
     */
    private static void load(ProtectedIniFile file, List keyInfos, boolean records) throws UserFatalException {
        String keyId;
        // Keys end at the first missing KeyId; entries after a gap are never read.
        for (int n = 0; (keyId = file.getProtectedString("Keys", "KeyId" + n, false)) != null; n++) {
            X509Certificate certificate = file.getProtectedCertificate("Keys", "Certificate" + n, false);
            CertRecord record = new CertRecord();
            try {
                if (records)
                    record = new CertRecord(file.getProtectedString("Cert Records", "Record" + n, true));
            } catch (ParseException e) {
                throw new UserFatalException("The record of key " + n + " in the APF file is not valid", e);
            }
            CmpSigningKeyInfo keyInfo = new CmpSigningKeyInfo(file.getPrivateKey("Keys", "Key" + n, false, !records), keyId, certificate, record);
            // Only legacy keys with a certificate get a usage; others keep the record's default.
            if (!records && certificate != null) {
                keyInfo.setCertificate(certificate);
                record.setUsage(record.isEncryption() ? "Encryption" : "Verification");
            }
            keyInfos.add(keyInfo);
        }
    }
}
