/*
 * Encrypts and decrypts XML content with a block cipher in CBC mode. setURI must run first: it
 * picks the key algorithm and size and creates the cipher that the other methods use. Encryption
 * then needs initEncrypt before encrypt. Decryption needs the key from setSecretKey, and
 * initDecrypt may give the IV apart from the cipher text.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.util.URI;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Content encryption with aes128-cbc, aes192-cbc, aes256-cbc or tripledes-cbc. The cipher text is
 * the initialization vector followed by the encrypted data, padded as XML Encryption requires (the
 * last byte counts the padding bytes). initEncrypt creates a fresh key unless one is set.
 */
public final class EncryptionAlgorithmImplCBC implements EncryptionAlgorithm {

    private String uri;

    private String keyAlgorithm;

    /**
     * Bits for the KeyGenerator when no key is set: 128, 192 or 256 for AES, and 168 for DESede.
     */
    private int keySize;

    private byte[] key;

    private byte[] iv;

    private Cipher cipher;

    public void setPublicKey(PublicKey key) {
    }

    public void setPrivateKey(PrivateKey key) {
    }

    /**
     * Sets the content key (raw bytes).
     */
    public void setSecretKey(byte[] key) {
        this.key = key;
    }

    public void initEncrypt() throws EncryptionAlgorithmException {
        try {
            // A key given by setSecretKey is kept; otherwise one is generated here, and getEncoded
            // hands it out afterwards.
            if (key == null) {
                KeyGenerator generator = KeyGenerator.getInstance(keyAlgorithm);
                generator.init(keySize);
                key = generator.generateKey().getEncoded();
            }
            // A new random IV, one cipher block long (16 bytes for AES, 8 for DESede), is drawn on
            // each initEncrypt.
            iv = new byte[cipher.getBlockSize()];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), new IvParameterSpec(iv));
        } catch (Exception e) {
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.22", e);
        }
    }

    public byte[] encrypt(byte[] bytes) throws EncryptionAlgorithmException {
        try {
            byte[] c = cipher.doFinal(bytes);
            // The IV is put before the cipher bytes: a 20-byte AES plaintext pads to 32 cipher
            // bytes, so the result has 16 + 32 = 48 bytes.
            byte[] result = new byte[iv.length + c.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(c, 0, result, iv.length, c.length);
            return result;
        } catch (Exception e) {
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.23", e);
        }
    }

    public void initDecrypt(byte[] iv, byte[] aad) {
        this.iv = iv;
    }

    public byte[] decrypt(byte[] bytes) throws EncryptionAlgorithmException {
        try {
            int offset = 0;
            // With no IV given, the first block of the input is taken as the IV and decryption
            // starts after it; a 48-byte AES input has its last 32 bytes decrypted.
            if (iv == null) {
                offset = cipher.getBlockSize();
                iv = new byte[offset];
                System.arraycopy(bytes, 0, iv, 0, offset);
            }
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), new IvParameterSpec(iv));
            return cipher.doFinal(bytes, offset, bytes.length - offset);
        } catch (Exception e) {
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.24", e);
        }
    }

    public void setURI(URI newUri) throws EncryptionAlgorithmException {
        String u = newUri.toString();
        if (u.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {
            keyAlgorithm = "DESede";
            keySize = 168;
        } else {
            keyAlgorithm = "AES";
            if (u.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc"))
                keySize = 128;
            else if (u.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc"))
                keySize = 192;
            else if (u.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc"))
                keySize = 256;
            else
                throw new EncryptionAlgorithmException("EncryptionAlgorithm.08");
        }
        try {
            // ISO10126Padding removes as many bytes as the last byte counts and ignores the values
            // of the other padding bytes, which matches the padding XML Encryption uses.
            cipher = Cipher.getInstance(keyAlgorithm + "/CBC/ISO10126Padding");
        } catch (Exception e) {
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.14", e);
        }
        // The URI is stored only after the cipher is created, so a failed call leaves the earlier
        // URI in place.
        uri = u;
    }

    public URI getURI() {
        try {
            return new URI(uri);
        } catch (Exception e) {
            throw new XMLERuntimeException("XMLERuntime.03");
        }
    }

    public byte[] getEncoded() {
        return key;
    }

    EncryptionAlgorithmImplCBC() {
    }
}
