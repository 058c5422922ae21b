package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import javax.crypto.SecretKey;

/**
 * A symmetric key wrap algorithm: encrypt wraps and decrypt unwraps a key with the key encryption
 * key.
 */
public interface KeyWrapAlgorithm extends EncryptionAlgorithm {

    /**
     * The key encryption key; callers set it before initEncrypt or initDecrypt.
     */
    public void setSecretKey(SecretKey key) throws EncryptionAlgorithmException;
}
