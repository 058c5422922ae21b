package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Iterator;

/**
 * A profile: a digital identity in a password-protected INI file (ProtectedIniFile), as
 * StreamProfileWriter writes it. [Password Token] holds in the clear what turns the password (UTF-8)
 * into the keys (SaltValue, Protection, MAC Algorithm, HashCount) and the Token that checks it. Every
 * other value is a protected entry: [Identity] the password history, the CA, root and intermediate CA
 * certificates (CA Certificates of them), the certificate type and the number of Keys; [Key n] (n from
 * 1) a key's PKCS#8 encoding, its certificate, key identifier and CertRecord; [Options] the
 * key-management options.
 */
class StreamCredentialSource extends CredentialSource {

    static final String tokenSection = "Password Token";
    static final String identitySection = "Identity";
    static final String optionsSection = "Options";

    private final ProtectedIniFile profile;

    StreamCredentialSource(InputStream in) {
        profile = new ProtectedIniFile(in);
    }

    void login(User user, SecureStringBuffer password)
        throws CertificateException, UserBadPasswordException, UserFatalException {
        // The user is bound before the password is checked.
        this.user = user;
        // The password's UTF-8 bytes are wiped once the keys are derived, even if setup throws.
        byte[] pwd = password.toUTF8ByteArray();
        try {
            // The algorithm, Protection and HashCount must be set before initFromPassword derives
            // the keys from the password and salt.
            profile.setProtectionAlgorithm(profile.getString(tokenSection, "MAC Algorithm"),
                profile.getInt(tokenSection, "Protection"), profile.getInt(tokenSection, "HashCount"));
            profile.initFromPassword(pwd, profile.getString(tokenSection, "SaltValue"));
        } finally {
            SecureUtils.wipe(pwd);
        }
        // A wrong password is caught only by this token comparison. No protected entry is read
        // until it passes.
        if (!profile.computePasswordToken().equals(profile.getString(tokenSection, "Token")))
            throw new UserBadPasswordException("The password is not correct");

        IdentityStore store = new IdentityStore();
        byte[] history = profile.getProtectedBytes(identitySection, "Password History", false);
        // Without a Password History entry, the store's password record stays null.
        if (history != null)
            store.setPasswordRecord(new PasswordRecord(history));
        store.setCaCertificate(profile.getProtectedCertificate(identitySection, "CA Certificate", true));
        store.setRootCaCertificate(profile.getProtectedCertificate(identitySection, "Root CA Certificate", false));
        // count re-reads the entry on every loop test. The CA Certificate entries are numbered
        // from 1.
        for (int i = 1; i <= count("CA Certificates"); i++)
            store.getCaCertificates().add(profile.getProtectedCertificate(identitySection, "CA Certificate " + i, true));
        String certType = profile.getProtectedString(identitySection, "Certificate Type", false);
        // A missing Certificate Type leaves certTypeId null, meaning the key-pair format. A
        // non-numeric value throws NumberFormatException.
        if (certType != null)
            store.setCertTypeId(new BigInteger(certType));
        for (int i = 1; i <= count("Keys"); i++) {
            String section = "Key " + i;
            try {
                // Keys keep file order. IdentityStore takes the first unused entry of each kind as
                // the latest.
                store.addKeyInfo(new CmpSigningKeyInfo(profile.getPrivateKey(section, "Private Key", false, false),
                    profile.getProtectedString(section, "Key Identifier", true),
                    profile.getProtectedCertificate(section, "Certificate", false),
                    new CertRecord(profile.getProtectedString(section, "Record", true))));
            } catch (ParseException e) {
                throw new UserFatalException("The record of key " + i + " in the profile is not valid", e);
            }
        }
        for (Iterator i = profile.getSection(optionsSection).iterator(); i.hasNext();) {
            String entry = (String) i.next();
            // The name runs from index 1 up to the first '=', so the entry's first character is
            // skipped. An entry without '=' makes substring throw.
            String name = entry.substring(1, entry.indexOf('='));
            // The value is read protected by name, not taken from the entry text.
            store.getRolloverState().setOption(name, profile.getProtectedString(optionsSection, name, true));
        }
        // The store is set only after every entry has been read, so a failure leaves the previous
        // identityStore in place.
        identityStore = store;
        setPassword(password);
    }

    private int count(String name) throws UserFatalException {
        // A non-numeric count throws NumberFormatException.
        return Integer.parseInt(profile.getProtectedString(identitySection, name, true));
    }

    int getCredentialType() {
        return 1;
    }
}
