/*
 * Decrypts unattended-login credentials from an INI stream and hands the resulting secret, in
 * place of a typed password, to a wrapped credential source. The constructor sets up NativeUtils,
 * picks the delegate, decrypts the stream and closes it, so the secret is ready before any call.
 * readCredentialStream picks a format by version, and decryptCredentials turns a file seed plus a
 * seed from NativeUtils into a CAST5-CBC key and IV. Other methods forward to the delegate;
 * saveToFile rewrites the credentials only when a later indexed seed was the one that worked.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.keystore.PasswordCooker;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.security.cipher.CAST128ParameterSpec;
import iaik.security.cipher.SecretKey;
import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

class UnattendedCredentials extends CredentialSource {

    /**
     * Source that performs the real login and verification; state and type queries are forwarded
     * to it.
     */
    private CredentialSource delegate = null;
    /**
     * Decrypted secret, wiped by clear and decoded to a String for each delegate call.
     */
    private SecureByteArray credentialBytes = null;
    /**
     * Set by readIniCredentials when the pair that decrypted has an index above 0.
     */
    private boolean usedFallbackSeed;
    /**
     * Highest seed index tried in a version 1 file, taken from NativeUtils.
     */
    private int seedCount = 0;
    /**
     * Where saveToFile writes; null turns saveToFile into a no-op.
     */
    private String outputPath = null;
    private NativeUtils nativeUtils = null;
    private static final boolean ignoreErrors = false;

    boolean isEncrypted() {
        return delegate.isEncrypted();
    }

    boolean isReady() {
        return delegate.isReady();
    }

    private SecureByteArray decryptCredentials(
            int version,
            byte[] credentialBytes,
            byte[] seed,
            byte[] longTermSeed)
            throws UserFatalException {
        byte[] output = null;
        byte[] emptyBytes = new byte[0];

        PasswordCooker cipher = new PasswordCooker();

        try {

            // Key material before hashing; its layout differs by version, so a file decrypts only
            // under the version it was written with.
            byte[] result;

            // Version 0 appends the two seeds; other versions mix them with the 32 salt bytes, a
            // fixed value.
            if (version == 0) {
                byte[] messageSeed = cipher.append(emptyBytes, seed);
                result = cipher.append(messageSeed, longTermSeed);
            } else {
                result = cipher.saltBytes(32);
                byte[] messageSeed = cipher.mix(seed, longTermSeed);
                result = cipher.mix(messageSeed, result);
            }

            // One hasher supplies both the 16-byte CAST5 key and the 8-byte IV, so the same seeds
            // always give the same key and IV.
            ExtendedHasher hasher = new ExtendedHasher();
            hasher.setInput(result);

            SecretKey key = new SecretKey(hasher.getOutput(16, 100),
                    "CAST5");

            CAST128ParameterSpec spec = new CAST128ParameterSpec(
                    128, hasher.getOutput(8, 100));
            Cipher castCipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding",
                    "Entrust");
            castCipher.init(Cipher.DECRYPT_MODE, key, spec);

            output = castCipher.doFinal(credentialBytes);

            // Version 1 data carries PasswordCooker padding inside the cipher padding; version 0
            // data does not.
            if (version == 1)
                output = new PasswordCooker().unpad(output);

        }
        catch (Exception thrown) {
            // Any failure, including a wrong key caught by a padding check, becomes a
            // UserFatalException that keeps only the message; readIniCredentials relies on this to
            // detect a pair that did not decrypt.
            throw new UserFatalException(thrown.getMessage());
        }

        return new SecureByteArray(output, 2);
    }

    private SecureByteArray readIniCredentials(IniFile ini)
            throws UserFatalException, Base64Exception {

        /*try each seed and key pair in turn*/
        SecureByteArray output = null;
        int groupCount = 0;
        int i = 0;

        // Indexes run from 0 to this value inclusive; if it returns 2, pairs Seed0/Credentials0
        // through Seed2/Credentials2 are tried in order.
        seedCount = nativeUtils.getLastUalIndex();

        for (; i <= seedCount; i++) {
            String seedGroupName = "Server Login Credentials";
            String seedName = "Seed" + i;
            String keyName = "Credentials" + i;

            String firstSeed = ini.getString(seedGroupName, seedName);
            String firstKey = ini.getString(seedGroupName, keyName);
            byte[] firstSeedBytes = Util.Base64Decode(firstSeed.getBytes());
            byte[] firstKeyBytes = Util.Base64Decode(firstKey.getBytes());

            // Each file pair is matched with the native seed at the same index.
            byte[] nativeSeed = nativeUtils.getUalBytesAt(i);

            try {
                output = decryptCredentials(1, firstKeyBytes, firstSeedBytes, nativeSeed);
                // Leaves the loop with i at the pair that worked; if pair 1 succeeds, i is 1.
                break;
            }
            catch (Exception thrown) /*on failure, try the next pair*/ {
            }

        }

        // No pair decrypted, so i has run past seedCount.
        if (output == null)
            throw new UserFatalException("Bad UAL.");

        usedFallbackSeed = (i != 0);

        return output;
    }

    private SecureByteArray readCredentialStream(InputStream source)
            throws UserFatalException, Base64Exception {

        IniFile reader = new IniFile(source);

        int version = reader.getInt("Server Login Credentials", "Version");
        SecureByteArray output = null;
        // Version 0 keeps one unindexed pair and uses the single native seed from getUalBytes.
        if (version == 0) {
            String seed = reader.getString("Server Login Credentials", "Seed");
            String key = reader.getString("Server Login Credentials", "Credentials");

            // Seed and key fall back to the second section separately, so the two may come from
            // different sections.
            if (seed == null)
                seed = reader.getString("Unattended Login Credentials", "Seed");

            if (key == null)
                key = reader.getString("Unattended Login Credentials", "Credentials");

            // A missing value is reported as a Base64Exception, the same type a bad encoding
            // raises.
            if (seed == null || key == null)
                throw new Base64Exception("Could not read credential file.");

            byte[] seedBytes = Util.Base64Decode(seed.getBytes());
            byte[] keyBytes = Util.Base64Decode(key.getBytes());

            output = decryptCredentials(version, keyBytes, seedBytes, nativeUtils.getUalBytes());
        } else if (version == 1) {
            output = readIniCredentials(reader);
        } else
            throw new UserFatalException("Invalid UAL: version = " + version);

        return output;
    }

    void clear() {
        // The delegate is cleared first, then this object's state, then the secret bytes.
        if (delegate != null) {
            delegate.clear();
        }

        super.clear();
        credentialBytes.wipe();
    }

    void setPassword(SecureStringBuffer password) {
        delegate.setPassword(password);
    }

    SecureStringBuffer getPassword() {
        return delegate.getPassword();
    }

    IdentityStore getIdentityStore() {
        return delegate.getIdentityStore();
    }

    void login(User u,
            SecureStringBuffer dummy)
            throws CertificateException, UserBadPasswordException, UserFatalException {
        // The dummy argument is ignored; the decrypted secret is the password, built with the
        // platform default charset.
        delegate.login(u, new SecureStringBuffer(new StringBuffer(new String(credentialBytes.getByteArray()))));
    }

    User getUser() {
        return delegate.getUser();
    }

    CredentialSource getSource() {
        return delegate;
    }

    int getCredentialType() {
        return delegate.getCredentialType();
    }

    void verifyUser(User u,
            SecureStringBuffer dummy)
            throws UserBadPasswordException, UserFatalException, CertificateException {
        // As in login, the caller's password is replaced by the decrypted secret.
        delegate.verifyUser(u, new SecureStringBuffer(new StringBuffer(new String(credentialBytes.getByteArray()))));
    }

    void saveToFile()
            throws FileNotFoundException, UserFatalException {
        // Only a fallback seed causes a rewrite; a file read with index 0, or with version 0, is
        // left as it is.
        if (usedFallbackSeed && outputPath != null) {
            CredentialFileWriter writer = new CredentialFileWriter(new FileOutputStream(outputPath));
            writer.writeCredentials(new SecureStringBuffer(new StringBuffer(new String(credentialBytes.getByteArray()))));
        }
    }

    UnattendedCredentials(CredentialReader reader,
            InputStream new_ual,
            String credential_file)
            throws IOException, UserFatalException, Base64Exception {
        // Must be set before readCredentialStream, which reads seeds through it.
        nativeUtils = new NativeUtils();
        // This form reuses the reader's existing source as the delegate.
        delegate = reader.getSource();
        credentialBytes = readCredentialStream(new_ual);
        new_ual.close();
        outputPath = credential_file;
    }

    UnattendedCredentials(InputStream encryptedCredentials,
            InputStream ual,
            String credential_file)
            throws IOException, UserFatalException, Base64Exception {
        nativeUtils = new NativeUtils();
        // This form builds its own delegate from the encrypted credential stream.
        delegate = new StreamCredentialSource(encryptedCredentials);
        credentialBytes = readCredentialStream(ual);
        ual.close();
        outputPath = credential_file;
    }
}
