package com.solrator.toolkit.archive;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;

/**
 * Configures Entrust Archive options such as encryption, signing or base64 encoding.
 */
public class PemOptions {
    /**
     * Sets whether the Entrust Archive is signed.
     */
    public void setSigned(boolean signed) {
        this.signed = signed;
    }
    /**
     * Sets whether the Entrust Archive is encrypted.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
    /**
     * Sets whether the Entrust Archive is compressed.
     */
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
    /**
     * Sets whether the Entrust Archive is base64 encoded.
     */
    public void setBase64Encoded(boolean base64Encoded) {
        this.base64Encoded = base64Encoded;
    }
    /**
     * Gets the key length of the algorithm that encapsulates the Entrust Archive's contents.
     */
    public int getKeyLength() {
        // The length is in bits, for example 256 for AES-256.
        return keyLength;
    }
    /**
     * Gets the algorithm that encapsulates the Entrust Archive's contents.
     */
    public AlgorithmID getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }
    /**
     * Returns true if the contents are signed..
     */
    public boolean isSigned() {
        return signed;
    }
    /**
     * Returns true if the contents are encrypted.
     */
    public boolean isEncrypted() {
        return encrypted;
    }
    /**
     * Returns true if the contents are compressed.
     */
    public boolean isCompressed() {
        return compressed;
    }
    /**
     * Returns true if the Entrust Archive is base64 encoded.
     */
    public boolean isBase64Encoded() {
        return base64Encoded;
    }
    /**
     * Sets the algorithm that encapsulates the Entrust Archive's contents.
     * Valid choices for AES are:
     *
     * <ul>
     * <li> AlgorithmID.CipherAlgs.id_aes128_CBC, key length is 128</li>
     * <li> AlgorithmID.CipherAlgs.id_aes192_CBC, key length is 192</li>
     * <li> AlgorithmID.CipherAlgs.id_aes256_CBC, key length is 256</li>
     * </ul>
     *
     * Other valid choices are:
     *
     * <ul>
     * <li> AlgorithmID.CipherAlgs.cast3CBC, key length can be 40 or 64</li>
     * <li> AlgorithmID.CipherAlgs.cast5CBC, key length can be 80 or 128</li>
     * <li> AlgorithmID.CipherAlgs.ideaCBC, key length is 128</li>
     * <li> AlgorithmID.CipherAlgs.desCBC, key length is 64 </li>
     * <li> AlgorithmID.CipherAlgs.des_EDE3_CBC, key length is 192</li>
     * <li> AlgorithmID.CipherAlgs.rc2CBC, key length can be 40 or 128</li>
     * </ul>
     * @throws ArchiveAlgorithmException if the encryption algorithm or key length are not supported.
     */
    public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm, int keyLength) throws ArchiveAlgorithmException {
        
        // Algorithms are matched by OID. AES, IDEA, DES and DES-EDE3 ignore the keyLength argument
        // and store their fixed length. CAST3, CAST5 and RC2 accept only the listed lengths.
        if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.id_aes128_CBC)) {
            // Stores the caller's AlgorithmID object itself, not a clone.
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.keyLength = 128;
        } else if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.id_aes192_CBC)) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.keyLength = 192;
        } else if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.id_aes256_CBC)) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.keyLength = 256;
        } else if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.cast3CBC) && (keyLength==40 || keyLength==64)) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.keyLength = keyLength;
        } else if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.cast5CBC) && (keyLength==80 || keyLength==128)) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.keyLength = keyLength;
        } else if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.ideaCBC)) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.keyLength = 128;
        } else if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.desCBC)) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.keyLength = 64;
        } else if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.des_EDE3_CBC)) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.keyLength = 192;
        } else if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.rc2CBC) && (keyLength==40 || keyLength==128)) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.keyLength = keyLength;
        } else {
            // When the pair is rejected, the previously set algorithm and key length are left
            // unchanged.
            throw new ArchiveAlgorithmException("The given algorithm and key length are not acceptable for Entrust Archive encryption");
        }
        
    }
    /**
     * Constructs a copy of an object containing options.
     */
    public PemOptions(PemOptions options) {
                
        this.compressed = options.compressed;
        this.base64Encoded = options.base64Encoded;
        // Cloned so that the copy does not share the algorithm object with the source options.
        this.encryptionAlgorithm = (AlgorithmID)options.encryptionAlgorithm.clone();
        this.encrypted = options.encrypted;
        this.signed = options.signed;
        this.keyLength = options.keyLength;

    }
    
    /**
     * Creates options with all values set at the defaults.
     */
    public PemOptions() {
    }

    
    /**
     * The defaults are AES-256 CBC, signed and encrypted, with no Base64 encoding or compression.
     */
    private AlgorithmID encryptionAlgorithm = AlgorithmID.CipherAlgs.id_aes256_CBC;
    private int keyLength = 256;
    private boolean base64Encoded = false, compressed = false, signed = true, encrypted = true;
}
