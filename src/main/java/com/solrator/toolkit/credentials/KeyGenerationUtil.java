package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeyGenerationException;

import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates the user's key pairs where they are kept, for example on a token, in place of the CMP
 * client's local generation.
 */
interface KeyGenerationUtil {

    /**
     * @param keyUsage "verification" for a signing key, "encryption" for an encryption key
     */
    KeyPair generateKeyPair(String algorithm, int keyBitLength, AlgorithmParameterSpec params,
        String keyUsage) throws KeyGenerationException;
}
