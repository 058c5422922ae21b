package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.keystore.PasswordCooker;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.CAST128ParameterSpec;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;

import java.io.OutputStream;

import javax.crypto.Cipher;

/**
 * Writes an unattended-login (UAL) file, version 1: [Server Login Credentials] Version=1 and, for each
 * machine secret i of NativeUtils, a random Seed<i> and the padded password encrypted with CAST5 as
 * Credentials<i> (Base64). Key and IV come from ExtendedHasher over seed, secret and the salt bytes of
 * PasswordCooker, as UnattendedCredentials, EntrustKeyStoreSpi and KSIniFileCreator read it.
 */
public class CredentialFileWriter {

    private static final String section = "Server Login Credentials";

    private final OutputStream out;

    public CredentialFileWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes the file and closes the stream. The password is encoded with the platform's charset, as
     * the readers decode it.
     */
    public void writeCredentials(SecureStringBuffer password) throws UserFatalException {
        PasswordCooker cooker = new PasswordCooker();
        NativeUtils nativeUtils = new NativeUtils();
        IniFile ual = new IniFile();
        ual.putInt(section, "Version", 1);
        // pwd is a byte copy of the password, wiped in the finally whether or not writing
        // succeeds.
        byte[] pwd = password.toByteArray();
        try {
            // Inclusive bound: with getLastUalIndex() 2 the file gets Seed0 to Seed2 and
            // Credentials0 to Credentials2.
            for (int i = 0; i <= nativeUtils.getLastUalIndex(); i++) {
                // A fresh seed for each index, so each entry gets its own key and IV.
                byte[] seed = new byte[16];
                Entrust.getDefaultSecureRandomInstance().nextBytes(seed);
                ExtendedHasher hasher = new ExtendedHasher();
                hasher.setInput(cooker.mix(cooker.mix(seed, nativeUtils.getUalBytesAt(i)), cooker.saltBytes(32)));
                Cipher cipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding", "Entrust");
                // The key's 16 bytes are drawn before the IV's 8; 16 bytes match the 128-bit
                // parameter spec and 8 the CAST5 block.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKey(hasher.getOutput(16, 100), "CAST5"),
                    new CAST128ParameterSpec(128, hasher.getOutput(8, 100)));
                hasher.wipe();
                ual.putString(section, "Seed" + i, base64(seed));
                ual.putString(section, "Credentials" + i, base64(cipher.doFinal(cooker.pad(pwd))));
            }
            ual.writeStream(out);
            out.close();
        } catch (Exception e) {
            throw new UserFatalException("The unattended-login file could not be written", e);
        } finally {
            SecureUtils.wipe(pwd);
        }
    }

    private static String base64(byte[] bytes) {
        return new PEMString(Util.toASCIIString(Util.Base64Encode(bytes))).getPemString();
    }
}
