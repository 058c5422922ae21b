/*
 * Writes a user's identity into a password-protected INI profile that StreamCredentialSource reads
 * back. The constructor fixes the stream, PBE algorithm and hash count in an Encoder, returned by
 * getPrivateKeyEncoder. setCredentialSource must come before write, because write reads the
 * identity store and password from that source. write derives keys from the password and a fresh
 * salt, stores the clear Password Token entries, then the protected identity, key and option
 * entries, and writes the stream. Once a write succeeds, setCredentialSource throws.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes a user's digital identity to a profile (see StreamCredentialSource for its content), protected
 * with the user's password, once: when the user is created or recovered, when keys are updated or the
 * password changes. StreamProfileReader reads it.
 */
public class StreamProfileWriter extends CredentialWriter {

    private final Encoder encoder;

    /**
     * @param protectionAlgorithm pbeWithSHA1AndCAST5-CBC (null: the default), pbeWithSHA1AndDES-CBC,
     *        pbeWithSHA1AndDES-EDE3-CBC or pbeWithSHA1AndIDEA-CBC
     * @param hashCount how often the password is hashed (0: 10000)
     */
    public StreamProfileWriter(OutputStream out, String protectionAlgorithm, int hashCount) {
        // Defaults: a null algorithm becomes pbeWithSHA1AndCAST5-CBC and a hashCount of 0 becomes
        // 10000; any other count, negative included, is kept as given.
        encoder = new Encoder(out, protectionAlgorithm == null ? "pbeWithSHA1AndCAST5-CBC" : protectionAlgorithm,
            hashCount == 0 ? 10000 : hashCount);
    }

    PrivateKeyEncoder getPrivateKeyEncoder() {
        return encoder;
    }

    private static final class Encoder extends PrivateKeyEncoder {

        private final OutputStream out;
        private final String algorithm;
        private final int hashCount;
        private CredentialSource source;
        /**
         * Set only after writeStream returns. A failed write leaves it false, so another source
         * can still be set.
         */
        private boolean written;

        Encoder(OutputStream out, String algorithm, int hashCount) {
            this.out = out;
            this.algorithm = algorithm;
            this.hashCount = hashCount;
        }

        void setCredentialSource(CredentialSource source) throws UserFatalException {
            if (written)
                throw new UserFatalException("The profile has been written; a StreamProfileWriter writes once");
            this.source = source;
        }

        /** Protects the profile with the source's password (the new one, after a password change). */
        void write() throws UserFatalException {
            IdentityStore store = source.getIdentityStore();
            ProtectedIniFile profile = new ProtectedIniFile();
            // Each write uses a new random 8-byte salt. Its Base64 text is stored as SaltValue so
            // login can derive the same keys from the password.
            byte[] salt = new byte[8];
            Entrust.getDefaultSecureRandomInstance().nextBytes(salt);
            String saltValue = Util.toASCIIString(Util.Base64Encode(salt));
            // 128 is the key length requested. Protection stores getKeyLengthBits, the length
            // actually in use, which login passes back to setProtectionAlgorithm.
            profile.setProtectionAlgorithm(algorithm, 128, hashCount);
            // The UTF-8 password bytes are wiped in the finally block, even when key derivation
            // throws.
            byte[] pwd = source.getPassword().toUTF8ByteArray();
            try {
                profile.initFromPassword(pwd, saltValue);
            } finally {
                SecureUtils.wipe(pwd);
            }
            String token = StreamCredentialSource.tokenSection, id = StreamCredentialSource.identitySection;
            profile.putString(token, "SaltValue", saltValue);
            // The Token must be computed after initFromPassword. Login recomputes it and compares
            // the two to reject a wrong password.
            profile.putString(token, "Token", profile.computePasswordToken());
            profile.putInt(token, "Protection", profile.getKeyLengthBits());
            profile.putString(token, "MAC Algorithm", algorithm);
            profile.putInt(token, "HashCount", hashCount);

            if (store.getPasswordRecord() != null)
                profile.setProtectedEntry(id, "Password History", store.getPasswordRecord().getBytes());
            // Unlike the root CA certificate and the password history, the CA certificate is
            // written with no null check.
            profile.setProtectedCertificate(id, "CA Certificate", store.getCaCertificate());
            if (store.getRootCaCertificate() != null)
                profile.setProtectedCertificate(id, "Root CA Certificate", store.getRootCaCertificate());
            List cas = store.getCaCertificates();
            // Each count is stored before its entries, and entries are numbered from 1. For
            // example, three CA certificates give "CA Certificates"=3 and "CA Certificate 1" to
            // "CA Certificate 3", matching the reader's loop from 1 to count.
            profile.setProtectedString(id, "CA Certificates", Integer.toString(cas.size()));
            for (int i = 0; i < cas.size(); i++)
                profile.setProtectedCertificate(id, "CA Certificate " + (i + 1), (X509Certificate) cas.get(i));
            if (store.getCertTypeId() != null)
                profile.setProtectedString(id, "Certificate Type", store.getCertTypeId().toString());
            List keys = store.getKeyInfos();
            profile.setProtectedString(id, "Keys", Integer.toString(keys.size()));
            for (int i = 0; i < keys.size(); i++) {
                CmpSigningKeyInfo ki = (CmpSigningKeyInfo) keys.get(i);
                String section = "Key " + (i + 1);
                byte[] key = getKeyBytes(ki.getPrivateKey());
                // A null from getKeyBytes means this key has no encoding for the profile, so the
                // whole write fails before anything reaches the stream.
                if (key == null)
                    throw new UserFatalException("The key '" + ki.getKeyIdentifier() + "' cannot be written to a profile");
                profile.setProtectedEntry(section, "Private Key", key);
                // The plain key bytes are wiped as soon as the protected entry is set.
                SecureUtils.wipe(key);
                profile.setProtectedString(section, "Key Identifier", ki.getKeyIdentifier());
                if (ki.getCertificate() != null)
                    profile.setProtectedCertificate(section, "Certificate", ki.getCertificate());
                profile.setProtectedString(section, "Record", ki.getCertRecord().toEncodedString());
            }
            // Option names become entry names in the Options section. The reader gets them back by
            // cutting each entry at its '='.
            for (Iterator i = store.getRolloverState().getValues().entrySet().iterator(); i.hasNext();) {
                Map.Entry option = (Map.Entry) i.next();
                profile.setProtectedString(StreamCredentialSource.optionsSection, (String) option.getKey(), (String) option.getValue());
            }
            profile.destroyKeys();
            try {
                profile.writeStream(out);
            } catch (IOException e) {
                throw new UserFatalException("The profile could not be written", e);
            }
            written = true;
        }

        int getWriterType() {
            return 1;
        }

        boolean isWritten() {
            return written;
        }

        /** Nothing to do: the source holds the new password when the profile is written. */
        void setPasswords(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) {
        }
    }
}
