package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import iaik.ixsil.util.URI;

/**
 * Creates the key transports rsa-1_5 and rsa-oaep-mgf1p and the content ciphers aes128-cbc,
 * aes192-cbc, aes256-cbc and tripledes-cbc.
 */
public final class EncryptionAlgorithmFactory {

    public static EncryptionAlgorithm createEncryptionAlgorithm(URI uri) throws EncryptionAlgorithmException {
        String u = uri.toString();
        // Any URI ending in "-cbc" goes to the CBC class, all others to the RSA class. A URI the
        // chosen class does not support fails in its setURI.
        EncryptionAlgorithm algorithm = u.endsWith("-cbc") ? new EncryptionAlgorithmImplCBC() : new EncryptionAlgorithmImplRSA();
        algorithm.setURI(uri);
        return algorithm;
    }

    /**
     * Only the static method is used; no instances.
     */
    private EncryptionAlgorithmFactory() {
    }
}
