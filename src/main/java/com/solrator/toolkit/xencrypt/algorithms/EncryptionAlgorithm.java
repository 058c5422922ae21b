package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import iaik.ixsil.util.URI;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An XML encryption algorithm (key transport, key wrap or content cipher), identified by its URI.
 */
public interface EncryptionAlgorithm {

    /**
     * Key transports need the key set before the operation. Content ciphers ignore it.
     */
    public void setPublicKey(PublicKey key) throws EncryptionAlgorithmException;

    public void setPrivateKey(PrivateKey key) throws EncryptionAlgorithmException;

    /**
     * Use after initEncrypt.
     */
    public byte[] encrypt(byte[] bytes) throws EncryptionAlgorithmException;

    /**
     * Use after initDecrypt.
     */
    public byte[] decrypt(byte[] bytes) throws EncryptionAlgorithmException;

    public void initEncrypt() throws EncryptionAlgorithmException;

    /**
     * @param iv the initialization vector, or null if it leads the cipher text
     * @param aad additional authenticated data, or null
     */
    public void initDecrypt(byte[] iv, byte[] aad) throws EncryptionAlgorithmException;

    /**
     * Chooses the algorithm. Unsupported URIs throw here.
     */
    public void setURI(URI uri) throws EncryptionAlgorithmException;

    public URI getURI();

    /**
     * The encoding of the secret key, or null if the algorithm has none.
     */
    public byte[] getEncoded();
}
