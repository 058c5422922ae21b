package com.solrator.toolkit.roaming.speke;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.dh.DHKeyAgreement;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
   Implementation of the SPEKE key agreement protocol.
 */
public class SPEKEKeyAgreement extends DHKeyAgreement {

    private byte[] secret;
    private SPEKEPrivateKey privateKey;
    private BigInteger prime;
    private BigInteger seed;

    /**
     * Returns the secret stored by the last final phase, or null if no final phase has run yet.
     * The same array is returned on every call.
     */
    public byte[] engineGenerateSecret() throws SecurityException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return secret;
    }

    /**
       Calculates one phase of the protocol using the key passed as parameter.
       
       @param key in case of SPEKE a SPEKEPublicKey
       @param lastPhase true if this is the last phase
       @return null for the last phase, otherwise the intermediate SPEKEPublicKey
    */
    public Key engineDoPhase(Key key, boolean lastPhase)
    throws SecurityException, InvalidKeyException {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (key instanceof SPEKEPublicKey) {
            SPEKEPublicKey publicKey = (SPEKEPublicKey)key;
            SPEKEParameterSpec params = publicKey.getParams();
            // Both sides must share the same prime and seed, or the two results would not agree.
            // This throws a NullPointerException if the agreement has not been initialized.
            if (!(prime.equals(params.getP())) || !(seed.equals(params.getS()))) {
                throw new InvalidKeyException("SPEKE parameters are not equal.");
            }
            // The shared value is Q^R mod P. Because Q = S^r' mod P, both sides reach S^(r*r') mod
            // P.
            BigInteger result = publicKey.getQ().modPow(privateKey.getR(), prime);
            if (lastPhase) {
                // toByteArray gives the shortest two's-complement form. It can be one byte longer
                // than P because of a sign byte, or shorter when there are leading zero bytes.
                secret = result.toByteArray();
                // pad or truncate the secret to the byte size of the default prime
                if (secret.length < SPEKEParameterSpec.PRIME_LENGTH) {
                    // Left-pads with zeros to PRIME_LENGTH, so both sides produce secrets of the
                    // same length.
                    byte[] temp = new byte[SPEKEParameterSpec.PRIME_LENGTH];
                    System.arraycopy(secret, 0, temp, temp.length - secret.length,
                        secret.length);
                    secret = temp;
                } else if (secret.length > SPEKEParameterSpec.PRIME_LENGTH) {
                    byte[] temp = new byte[SPEKEParameterSpec.PRIME_LENGTH];
                    // Keeps the low-order PRIME_LENGTH bytes. This drops the leading sign byte
                    // from a value whose top bit is set.
                    System.arraycopy(secret, secret.length - temp.length, temp, 0,
                        temp.length);
                    secret = temp;
                }
                return null;
            } else {
                // For a non-final phase the result is wrapped as a public key with this side's
                // parameters, so it can be passed on.
                return (Key)new SPEKEPublicKey(result, privateKey.getParams());
            }
        }
        throw new InvalidKeyException("SPEKE public key needed.");
    }

    /**
       Initializes this key agreement with the given key and parameters.

       @param key the sender's private key
       @param params the SPEKE parameters to use; must be a SPEKEParameterSpec
       @param random not used
    */
    public void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException {
        if (!(key instanceof SPEKEPrivateKey)) {
            throw new InvalidKeyException("Only SPEKE private key allowed");
        }
        if (!(params instanceof SPEKEParameterSpec)) {
            throw new InvalidKeyException("Only SPEKE parameters allowed");
        }
        privateKey = (SPEKEPrivateKey)key;
        prime = ((SPEKEParameterSpec)params).getP();
        seed = ((SPEKEParameterSpec)params).getS();
    }

    /**
       Initializes this key agreement with the key parameters drawn from the given key.

       @param key the sender's private key
       @param random not used
    */
    public void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        if (!(key instanceof SPEKEPrivateKey)) {
            throw new InvalidKeyException("Only SPEKE private key allowed");
        }
        privateKey = (SPEKEPrivateKey)key;
        // The prime and seed come from the key's own parameters. A key built with null parameters
        // will fail here with a NullPointerException.
        prime = ((SPEKEPrivateKey)key).getParams().getP();
        seed = ((SPEKEPrivateKey)key).getParams().getS();
    }

}
