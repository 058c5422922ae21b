/*
 * Extends an INI file with protected entries, which are encrypted and MACed with keys derived from
 * a secret or a password, alongside plain Base64 entries. The required call order is:
 * setProtectionAlgorithm picks the cipher, key length and hash count and creates the Cipher and
 * Mac. Next, initialize, initFromSecret or initFromPassword installs the keys. Only then can
 * protected entries, password tokens and section MACs be computed. The single Cipher and Mac are
 * shared by every operation and re-initialised before each use. destroyKeys clears the keys, after
 * which protected access raises IllegalStateException until the keys are set again.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.CRC;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.security.cipher.SecretKey;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Final and package-private. The three constructors differ only in where the underlying IniFile
 * content comes from.
 */
final class ProtectedIniFile extends IniFile {

    ProtectedIniFile(String fileName) throws FileNotFoundException {
        super(fileName);
    }

    ProtectedIniFile(InputStream input) {
        super(input);
    }

    ProtectedIniFile() {
    }

    /**
     * Concatenates the arguments as text, with numbers in decimal, and CRCs the ASCII bytes. For
     * example, section "S", entry "E", version 1.0, password "p" and hash count 2 hash the string
     * "SE10p2". The result has no separators, so different argument splits can yield the same
     * string.
     */
    static String computeHashTag(String sectionName, String entryName, int majorVersionNumber, int minorVersionNumber, String password, int hashCount) {
        StringBuffer info = new StringBuffer();
        info.append(sectionName);
        info.append(entryName);
        info.append(majorVersionNumber);
        info.append(minorVersionNumber);
        info.append(password);
        info.append(hashCount);

        byte[] infoData;
        infoData = Util.toASCIIBytes(info.toString());

        // A CRC of 0x1a becomes "1a" and is padded to "001a". A negative int from toHexString
        // always yields eight digits.
        CRC crc = new CRC();
        String result = Integer.toHexString(crc.calculateCRC(infoData));
        // Left-pad the CRC to at least four hex digits
        while (result.length() < 4) {
            result = '0' + result;
        }
        return result;
    }

    /**
     * Zero is accepted as a special value. Any other count below expected throws. With expected 1,
     * a count of 0 or 5 passes, and -3 throws.
     */
    static void checkHashCount(int hashCount, int expected) {
        if (hashCount != 0 && hashCount < expected) {
            throw new IllegalArgumentException(
                    "Invalid 'hashCount', it must no less than " + expected + ", found = " + hashCount);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Encrypted Entry State
    // /////////////////////////////////////////////////////////////////////////

    private Mac mac;

    private Cipher cipher;

    private IvParameterSpec ivSpec;

    private SecretKey macKey;

    private SecretKey cipherKey;

    /**
     * Iteration count passed to every hasher.getOutput call in deriveKeys.
     */
    private int hashCount;

    /**
     * Key length in bytes, not bits. getKeyLengthBits converts it back.
     */
    private int keyLength;

    /**
     * The single algorithm name used for both SecretKeys and for looking up the Cipher and the
     * Mac.
     */
    private String algorithm;

    /**
     * Appended to the seed so that the MAC key is derived from different input than the cipher key
     * and IV.
     */
    private static final byte[] macLabel = { 'M', 'A', 'C' };

    /**
     * Eight bytes, one block for each of the supported ciphers. computePasswordToken encrypts it.
     */
    private static final byte[] zeroBlock = { 0, 0, 0, 0, 0, 0, 0, 0 };

    private void initMacKey()
            throws java.security.InvalidKeyException {
        mac.init(macKey);
    }

    /**
     * Called before every encrypt or decrypt because one Cipher serves both directions. Every
     * operation restarts from the same IV.
     */
    private void initCipher(int encrypt_mode)
            throws java.security.InvalidAlgorithmParameterException,
            InvalidKeyException {
        cipher.init(encrypt_mode, cipherKey, ivSpec);
    }

    private void setKeys(byte[] cipherKeyValue, byte[] macKeyValue, byte[] ivValue) {
        cipherKey = new SecretKey(cipherKeyValue, algorithm);
        macKey = new SecretKey(macKeyValue, algorithm);
        ivSpec = new IvParameterSpec(ivValue);
    }

    /**
     * Produces three values: a cipher key of keyLength bytes, an IV of the cipher block size, and
     * a MAC key of keyLength bytes. For DES that is 8, 8 and 8 bytes. Requires
     * setProtectionAlgorithm first, because cipher and keyLength come from it.
     */
    private void deriveKeys(byte[] keyValue) {
        // The cipher key and the IV are hashed from the seed; the MAC key is
        // hashed from the seed followed by 'MAC'

        ExtendedHasher hasher = new ExtendedHasher();
        ByteArray seedWithLabel = null;
        try {
            hasher.setInput(keyValue);
            byte[] cipherKeyValue = hasher.getOutput(keyLength, hashCount);
            byte[] ivValue = hasher.getOutput(cipher.getBlockSize(), hashCount);

            seedWithLabel = new ByteArray(keyValue);
            seedWithLabel.append(macLabel);
            hasher.setInput(seedWithLabel.getArray());
            byte[] macKeyValue = hasher.getOutput(keyLength, hashCount);

            setKeys(cipherKeyValue, macKeyValue, ivValue);
            // Clearing the reference means the caller's seed is wiped here only when derivation
            // throws. On success, wiping it is left to the caller.
            keyValue = null;
        } finally {
            if (keyValue != null)
                SecureUtils.wipe(keyValue);

            if (seedWithLabel != null)
                seedWithLabel.wipe();

            hasher.wipe();
        }
    }

    private void deriveKeysWithLabel(byte[] keyValue, String label) {
        byte[] keyValueWithLabel = null;
        try {
            // The label's ASCII bytes are appended to the password, so the same password with a
            // different version string gives different keys.
            keyValueWithLabel = SecureUtils.append(keyValue, Util.toASCIIBytes(label));
            deriveKeys(keyValueWithLabel);
            // Both references are cleared on success. The combined buffer is wiped here only on
            // failure, when deriveKeys has already wiped it too.
            keyValue = null;
            keyValueWithLabel = null;
        } finally {
            if (keyValue != null)
                SecureUtils.wipe(keyValue);

            if (keyValueWithLabel != null)
                SecureUtils.wipe(keyValueWithLabel);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Encrypted Entry Setting Methods
    // /////////////////////////////////////////////////////////////////////////

    void setProtectedCertificate(String sectionName, String entryName,
            X509Certificate certificate) throws UserFatalException {
        byte[] derEncoding = certificate.toByteArray();
        setProtectedEntry(sectionName, entryName, derEncoding);
    }

    void setProtectedString(String sectionName, String entryName, String entryValue)
            throws UserFatalException {
        byte[] entryBytes = Util.toASCIIBytes(entryValue);
        setProtectedEntry(sectionName, entryName, entryBytes);
    }

    /**
     * Requires initialized keys, otherwise it throws IllegalStateException, which is not wrapped.
     * Failures in the MAC, encryption or encoding steps are rethrown as UserFatalException naming
     * the section and entry.
     */
    void setProtectedEntry(String sectionName, String entryName, byte[] entryValue)
            throws UserFatalException {
        try {
            // Establish that the keys have already been referenced (when an
            // encrypted ini file)
            if (cipherKey == null)
                throw new IllegalStateException(
                        "Must be initialized for protection before protected entries can be accessed");

            // Binds the ciphertext to its location. The same value stored under another section or
            // entry name fails the label check in getProtectedBytes.
            byte[] labelBytes = Util.toASCIIBytes(sectionName + entryName);

            byte[] macBytes;
            try {
                // The MAC covers the label bytes followed by the value. Mac.doFinal resets the
                // Mac, so the next entry starts fresh.
                mac.update(labelBytes);

                macBytes = mac.doFinal(entryValue);
            } catch (Exception e) {
                throw new UserFatalException("Unable to MAC protect the protected entry", e);
            }

            ByteArray data;
            try {
                initCipher(Cipher.ENCRYPT_MODE);
                // The plaintext encrypted is label, then value, then MAC, which is the layout
                // getProtectedBytes splits apart.
                data = new ByteArray(cipher.update(labelBytes));
                data.append(cipher.update(entryValue));
                data.append(cipher.doFinal(macBytes));
            } catch (Exception e) {
                throw new UserFatalException("Unable to encrypt the protected entry", e);
            }

            byte[] base64EntryValue;
            try {
                base64EntryValue = Util.Base64Encode(data.getArray());
            } catch (Exception e) {
                throw new UserFatalException(
                        "Unable to Base64 encode the protected entry", e);
            }

            String asciiEntryValue;
            try {
                asciiEntryValue = Util.toASCIIString(base64EntryValue);
            } catch (Exception e) {
                throw new UserFatalException(
                        "Unable to convert protected entry to an ASCII String");
            }
            PEMString pemString = new PEMString(asciiEntryValue);
            asciiEntryValue = pemString.getPemString();

            // Protected values are stored under the entry name prefixed with '&', which keeps them
            // apart from plain entries of the same name.
            String startMarker = "&" + entryName;
            putString(sectionName, startMarker, asciiEntryValue);
        } catch (UserFatalException e) {
            throw new UserFatalException("The protected entry '" + entryName
                    + "' in section '" + sectionName + "' could not be written", e);
        }
    }

    void setCertificate(String sectionName, String entryName,
            X509Certificate certificate) throws UserFatalException {
        byte[] derEncoding = certificate.toByteArray();
        setBytes(sectionName, entryName, derEncoding);
    }

    void setString(String sectionName, String entryName, String entryValue) {
        byte[] entryBytes = Util.toASCIIBytes(entryValue);
        setBytes(sectionName, entryName, entryBytes);
    }

    /**
     * Plain counterpart of setProtectedEntry. The value is only Base64-encoded and PEM-formatted
     * under the bare entry name, with no key required.
     */
    void setBytes(String sectionName, String entryName, byte[] entryValue) {
        String asciiEntryValue = Util.toASCIIString(Util.Base64Encode(entryValue));
        PEMString pemString = new PEMString(asciiEntryValue);
        asciiEntryValue = pemString.getPemString();
        super.putString(sectionName, entryName, asciiEntryValue);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Encrypted Entry Getting Methods
    // /////////////////////////////////////////////////////////////////////////

    com.solrator.toolkit.security.provider.CertifiedPrivateKey getPrivateKey(String sectionName,
            String entryName, boolean isShadow, boolean legacy) throws UserFatalException {
        // Passes required=true, so a missing entry throws and derEncoding is never null here.
        byte[] derEncoding = getProtectedBytes(sectionName, entryName, true);

        com.solrator.toolkit.security.provider.CertifiedPrivateKey privateKey = null;

        try {
            privateKey = new com.solrator.toolkit.security.provider.CertifiedPrivateKey(0, derEncoding, legacy,
                    isShadow, null);
            // On success the buffer is left to the key object. It is wiped here only when parsing
            // fails.
            derEncoding = null;
        } catch (java.security.GeneralSecurityException e) {
            if (derEncoding != null)
                SecureUtils.wipe(derEncoding);

            throw new UserFatalException("The protected entry '" + entryName
                    + "' in section '" + sectionName
                    + "' contains an incorrectly formatted Private Key", e);
        }

        return privateKey;
    }

    X509Certificate getProtectedCertificate(String sectionName, String entryName,
            boolean required) throws UserFatalException {
        byte[] derEncoding = getProtectedBytes(sectionName, entryName, required);
        if (derEncoding == null)
            return null;

        X509Certificate cert = null;

        try {
            // Parse as ASN.1 first and build the certificate from its
            // re-encoding; parse errors are reported as CertificateException

            ASN1 asn1Value = null;
            // Decoding errors are turned into CertificateException, so both ASN.1 and certificate
            // failures reach the single catch below.
            try {
                asn1Value = new ASN1(derEncoding);
            } catch (CodingException e) {
                throw new CertificateException(e.toString());
            }

            // The certificate is built from the ASN.1 re-encoding, not from the raw decrypted
            // bytes.
            cert = new X509Certificate(asn1Value.toByteArray());
        } catch (CertificateException e) {
            throw new UserFatalException("The protected entry '" + entryName
                    + "' in section '" + sectionName
                    + "' does not contain a properly formatted X.509 Certificate", e);
        }

        return cert;
    }

    String getProtectedString(String sectionName, String entryName, boolean required)
            throws UserFatalException {
        byte[] entryBytes = getProtectedBytes(sectionName, entryName, required);
        if (entryBytes == null)
            return null;

        String entryValue = Util.toASCIIString(entryBytes);
        return entryValue;
    }

    /**
     * Decrypts, verifies and returns the value bytes that setProtectedEntry stored. A missing or
     * empty entry returns null, or throws when required. That exception is raised before the try,
     * so it is not reported as tampering. Every later failure, including a Base64 error, is
     * rethrown as "has been tampered".
     */
    byte[] getProtectedBytes(String sectionName, String entryName, boolean required)
            throws UserFatalException {
        // Establish that the keys have already been referenced (when an
        // encrypted ini file)
        if (cipherKey == null)
            throw new IllegalStateException(
                    "Must be initialized for protection before protected entries can be manipulated");

        String startMarker = "&" + entryName;

        String asciiEntryValue = getString(sectionName, startMarker, null);
        if (asciiEntryValue == null || asciiEntryValue.length() < 1) {
            // Falls back to the bare entry name when no '&'-prefixed value exists. The fallback
            // value is still decrypted and verified the same way.
            asciiEntryValue = getString(sectionName, entryName, null);
            if (asciiEntryValue == null || asciiEntryValue.length() < 1) {
                if (required)
                    throw new UserFatalException("The required protected entry '"
                            + entryName + "' in section '" + sectionName + "' is missing or has an empty value");
                else
                    return null;
            }
        }

        try {
            byte[] base64EntryValue;
            try {
                base64EntryValue = Util.toASCIIBytes(asciiEntryValue);
            } catch (Exception e) {
                throw new UserFatalException(
                        "Unable to convert protected entry to ASCII bytes");
            }

            byte[] macCipherBytes;
            try {
                macCipherBytes = Util.Base64Decode(base64EntryValue);
            } catch (Exception e) {
                throw new UserFatalException("Unable to Base64 decode the protected entry", e);
            }

            byte[] plainBytes;
            try {
                initCipher(Cipher.DECRYPT_MODE);
                plainBytes = cipher.doFinal(macCipherBytes);
            } catch (Exception e) {
                throw new UserFatalException("Unable to decrypt the protected entry", e);
            }

            // Decrypted layout: section name + entry name, entry value, MAC
            byte[] entryBytes = null;
            try {
                int macOffset;
                int macLength;

                byte[] computedMacBytes;
                macLength = mac.getMacLength();

                // With section "S", entry "E", a 3-byte value and an 8-byte MAC, the plaintext is
                // 2+3+8 = 13 bytes. That gives macOffset 5.
                macOffset = plainBytes.length - macLength;

                try {
                    // Recomputes the MAC over everything before macOffset, which is the label and
                    // the value, as in setProtectedEntry.
                    mac.update(plainBytes, 0, macOffset);

                    computedMacBytes = mac.doFinal();
                } catch (Exception e) {
                    throw new UserFatalException("Unable to MAC verify the protected entry", e);
                }

                if (!CryptoUtils.equalsBlock(computedMacBytes, 0, plainBytes, macOffset,
                        macLength))
                    throw new UserFatalException("MAC verification failed");

                byte[] labelBytes = Util.toASCIIBytes(sectionName + entryName);
                if (!CryptoUtils.equalsBlock(labelBytes, 0, plainBytes, 0,
                        labelBytes.length))
                    throw new UserFatalException("Section-name/Entry-name verification failed");

                // Continuing the example, the length is 5 - 2 = 3, and the bytes are copied from
                // offset 2.
                entryBytes = new byte[macOffset - labelBytes.length];
                System.arraycopy(plainBytes, labelBytes.length, entryBytes, 0,
                        entryBytes.length);
            } finally {
                // The decrypted buffer, which holds the label, value and MAC, is wiped on every
                // exit. Only the copied value bytes are returned.
                if (plainBytes != null) {
                    SecureUtils.wipe(plainBytes);
                    plainBytes = null;
                }
            }
            return entryBytes;
        } catch (UserFatalException e) {
            throw new UserFatalException("The protected entry '" + entryName
                    + "' in section '" + sectionName + "' has been tampered", e);
        }
    }

    X509Certificate getCertificate(String sectionName, String entryName, boolean required)
            throws UserFatalException {
        byte[] derEncoding = getEntryBytes(sectionName, entryName, required);
        if (derEncoding == null)
            return null;

        X509Certificate cert = null;
        try {
            cert = new X509Certificate(derEncoding);
        } catch (CertificateException e) {
            throw new UserFatalException("The entry '" + entryName + "' in section '"
                    + sectionName
                    + "' does not contain a properly formatted Base64 encoded X.509 Certificate", e);
        }
        return cert;
    }

    String getEntryString(String sectionName, String entryName, boolean required)
            throws UserFatalException {
        byte[] entryBytes = getEntryBytes(sectionName, entryName, required);
        if (entryBytes == null)
            return null;

        String entryValue = Util.toASCIIString(entryBytes);
        return entryValue;
    }

    /**
     * Reads a plain entry under its bare name and Base64-decodes it, with no decryption or MAC
     * check. getRawValue handles a missing entry.
     */
    byte[] getEntryBytes(String sectionName, String entryName, boolean required)
            throws UserFatalException {
        byte[] asciiEntryValue;
        String entryValue = getRawValue(sectionName, entryName, required);
        if (entryValue == null)
            return null;

        asciiEntryValue = Util.toASCIIBytes(entryValue);

        byte[] entryBytes;
        try {
            entryBytes = Util.Base64Decode(asciiEntryValue);
        } catch (Exception e) {
            throw new UserFatalException("The entry '" + entryName + "' in section '"
                    + sectionName + "' does not contain Base64 encoded data", e);
        }

        return entryBytes;
    }

    /**
     * A missing entry returns null, or throws when required. A value that Integer.valueOf cannot
     * parse always throws.
     */
    Integer getInteger(String sectionName, String entryName, boolean required)
            throws UserFatalException {
        String entryValue = getString(sectionName, entryName, null);
        if (entryValue == null) {
            if (required)
                throw new UserFatalException("The required entry '" + entryName
                        + "' in section '" + sectionName + "' is missing");
            else
                return null;
        }
        Integer value = null;
        try {
            value = Integer.valueOf(entryValue);
        } catch (Exception e) {
            throw new UserFatalException("The entry '" + entryName + "' in section '"
                    + sectionName + "' does not represent an integer");
        }
        return value;
    }

    /**
     * Reads through the superclass getString, so only an absent entry counts as missing. An empty
     * value is returned as is.
     */
    String getRawValue(String sectionName, String entryName, boolean required)
            throws UserFatalException {
        String entryValue = super.getString(sectionName, entryName, null);
        if (entryValue == null && required)
            throw new UserFatalException("The required entry '" + entryName
                    + "' in section '" + sectionName + "' is missing");

        return entryValue;
    }

    /**
     * Encrypts one zero block with the current key and IV. The string form of the first block-size
     * bytes is a value that depends only on the keys and IV. The same password and settings always
     * give the same token.
     */
    String computePasswordToken() throws UserFatalException {
        // Establish that the keys have already been referenced (when an
        // encrypted ini file)
        if (cipherKey == null)
            throw new IllegalStateException(
                    "Must be initialized for protection before a password token can be calculated");

        String result = null;
        try {
            initCipher(Cipher.ENCRYPT_MODE);

            byte[] encryptedZeros = cipher.doFinal(zeroBlock);
            result = Util.toString(encryptedZeros, 0, cipher.getBlockSize(), "");
        } catch (Exception e) {
            throw new UserFatalException("Unable to calculate password token", e);
        }

        return result;
    }

    /**
     * Requires the Mac to have been initialized by one of the init methods. doFinal resets it
     * afterwards.
     */
    String computeMacHex(byte[] data) {
        byte[] macValue = mac.doFinal(data);
        return Util.toString(macValue, "");
    }

    String computeMacHex(String data) {
        return computeMacHex(Util.toASCIIBytes(data));
    }

    /**
     * The MAC input is the section name followed by each entry's name and value, with '=' removed.
     * For example, section "A" with "x=1" and "y=2" gives "Ax1y2". Every element must contain '=',
     * otherwise substring throws.
     */
    String computeSectionMac(String section) {
        if (cipherKey == null)
            throw new IllegalStateException(
                    "Must be initialized for protection before MAC protection can be calculated");

        Iterator elements = getSection(section).iterator();
        StringBuffer buffer = new StringBuffer(section);
        while (elements.hasNext()) {
            String element = (String) elements.next();
            int separatorLoc = element.indexOf('=');

            String nextEntryName = element.substring(0, separatorLoc);
            buffer.append(nextEntryName);
            buffer.append(element.substring(separatorLoc + 1));
        }
        return computeMacHex(buffer.toString());
    }

    // /////////////////////////////////////////////////////////////////////////
    // Encrypted Entry Setup Methods
    // /////////////////////////////////////////////////////////////////////////

    void destroyKeys() {
        // Nulling cipherKey makes later protected reads, writes, tokens and section MACs throw
        // IllegalStateException until a new init call.
        if (cipherKey != null) {
            cipherKey.destroyCriticalData();
            cipherKey = null;
        }

        if (macKey != null) {
            macKey.destroyCriticalData();
            macKey = null;
        }
    }

    /**
     * Uses caller-supplied keys and IV as they are, without derivation. Invalid values surface as
     * the declared checked exceptions.
     */
    void initialize(byte[] cipherKeyValue, byte[] macKeyValue, byte[] ivValue)
            throws java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException {

        // A null cipher means setProtectionAlgorithm has not run yet, so the algorithm and key
        // length are unknown.
        if (cipher == null)
            throw new IllegalStateException(
                    "Protection values must be set before the protected INI file can be initialized");

        setKeys(cipherKeyValue, macKeyValue, ivValue);

        // Both the Mac and the Cipher are initialized immediately, so protected operations can
        // follow without further setup.
        initMacKey();
        initCipher(Cipher.ENCRYPT_MODE);
    }

    void initFromSecret(byte[] keyValue) {
        if (cipher == null)
            throw new IllegalStateException(
                    "Protection values must be set before the protected INI file can be initialized");

        deriveKeys(keyValue);

        try {
            initMacKey();
            initCipher(Cipher.ENCRYPT_MODE);
        } catch (Exception e) {
            // Because the keys here are derived internally from the configured algorithm, an init
            // failure is reported as an unchecked logic error.
            throw new RuntimeException(
                    "Logic Error: Internally generated protection key or parameters are invalid: "
                            + e.getMessage());
        }
    }

    void initFromPassword(byte[] password, String version) {
        if (cipher == null)
            throw new IllegalStateException(
                    "Protection values must be set before the protected INI file can be initialized");

        // The version string acts as a label mixed into the password, so keys differ for each
        // version string.
        deriveKeysWithLabel(password, version);

        try {
            initMacKey();
            initCipher(Cipher.ENCRYPT_MODE);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Logic Error: Internally generated protection key or parameters are invalid: "
                            + e.getMessage());
        }
    }

    int getKeyLengthBits() {
        return keyLength * 8;
    }

    /**
     * Must be called before any init method. hashCount must be at least 1 or exactly 0. The
     * hmacAlg name selects the algorithm and key length. keyLengthBits is only checked for CAST5
     * and is ignored for the other three algorithms.
     */
    void setProtectionAlgorithm(String hmacAlg, int keyLengthBits, int hashCount)
            throws UserFatalException {

        checkHashCount(hashCount, 1);
        this.hashCount = hashCount;
        if (hmacAlg.equalsIgnoreCase("pbeWithSHA1AndCAST5-CBC")) {
            this.algorithm = "CAST128";

            if (keyLengthBits != 40 && keyLengthBits != 64 && keyLengthBits != 128)
                throw new UserFatalException(
                        "Unsupported 'Protection' for 'MAC Algorithm' of 'pbeWithSHA1AndCAST5-CBC'; supported - 40, 64, or 128, found "
                                + keyLengthBits);

            // For example, 40 bits gives a 5-byte key and 128 bits gives a 16-byte key.
            this.keyLength = keyLengthBits / 8;

        } else if (hmacAlg.equalsIgnoreCase("pbeWithSHA1AndDES-CBC")) {
            this.algorithm = "DES";
            // DES and DESede use fixed key lengths of 8 and 24 bytes, whatever keyLengthBits was
            // passed.
            this.keyLength = 8;
        } else if (hmacAlg.equalsIgnoreCase("pbeWithSHA1AndDES-EDE3-CBC")) {
            this.algorithm = "DESede";
            this.keyLength = 24;
        } else if (hmacAlg.equalsIgnoreCase("pbeWithSHA1AndIDEA-CBC")) {
            this.algorithm = "IDEA";

            // IDEA always uses a 128-bit key; the requested length is ignored
            this.keyLength = 16;
        } else
            throw new UserFatalException(
                    "Unsupported 'MAC Algorithm'; supported - 'pbeWithSHA1AndCAST5-CBC' 'pbeWithSHA1AndDES-CBC' 'pbeWithSHA1AndDES-EDE3-CBC' 'pbeWithSHA1AndIDEA-CBC', found - '"
                            + hmacAlg + "'");

        try {
            // The Cipher uses CBC with PKCS5 padding. Any lookup failure, whatever its cause, is
            // reported with the message that the named provider is not installed.
            cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding", "Entrust");

            mac = Mac.getInstance(algorithm, "Entrust");
        } catch (java.security.GeneralSecurityException e) {
            throw new SecurityException("The Entrust Provider is not installed!");
        }
    }

}
