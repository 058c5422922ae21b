package com.solrator.toolkit.roaming.speke;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.provider.Initializer;

import iaik.utils.CryptoUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * Implementation of the key pair generator for the SPEKE key agreement protocol.
 */
public class SPEKEKeyPairGenerator extends KeyPairGenerator {

    private BigInteger prime, seed;
    private SecureRandom random;
    /**
     * r is always exactly 200 bits, because the loop in generateKeyPair rejects shorter values.
     */
    private final int keyBits = 200;
    // maxSize is the maximum byte size for s
    private final int maxSize = 25;

     // first pair generated in FIPS mode, used for the pair-wise consistency test
     private KeyPair firstPair = null;

    /**
        Checks if keypair was correctly generated.
     */
     private void checkPairwiseConsistency(KeyPair pair) {
        // Agrees the new pair against firstPair in both directions. The two secrets must match, or
        // the security engine is put into its error state.
        try {
            SPEKEKeyAgreement agreement = new SPEKEKeyAgreement();
            SPEKEParameterSpec params = new SPEKEParameterSpec(prime, seed);
            agreement.engineInit(pair.getPrivate(), params, random);
            agreement.engineDoPhase(firstPair.getPublic(), true);
            byte[] first = agreement.engineGenerateSecret();
            agreement.engineInit(firstPair.getPrivate(), params, random);
            agreement.engineDoPhase(pair.getPublic(), true);
            byte[] second = agreement.engineGenerateSecret();
            if (!CryptoUtils.equalsBlock(first, second)) {
                SecurityEngine.setErrorState("SPEKE pair-wise consistency test failed");
            }
        }
       catch (InvalidKeyException ike) {
            SecurityEngine.setErrorState("SPEKE pair-wise consistency test failed");
       }
    }

    /**
        Generates a new key-pair.

        @exception InvalidParameterException If no parameters have been set before
    */
    public KeyPair generateKeyPair() throws InvalidParameterException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // A null source of randomness falls back to the provider default, so
        // initialize(SPEKEParameterSpec) alone is enough to generate keys.
        if (random == null) {
            random = Entrust.getDefaultSecureRandomInstance();
        }
        if (prime == null || seed == null) {
            throw new InvalidParameterException("Null parameters");
        }
        SPEKEParameterSpec params = new SPEKEParameterSpec(prime, seed);
        // create private key
        BigInteger r;
        // The loop retries until the top bit is set. With keyBits 200, this leaves r in the range
        // [2^199, 2^200).
        do {
            r = new BigInteger(keyBits, random);
        } while (r.bitLength() != keyBits);
        SPEKEPrivateKey privateKey = new SPEKEPrivateKey(r, params);

        // create public key
        BigInteger q = seed.modPow(r, prime);
        SPEKEPublicKey publicKey = new SPEKEPublicKey(q, params);
        KeyPair pair = new KeyPair(publicKey, privateKey);

        if (SecurityEngine.isInFIPSMode()) {
            // In FIPS mode, the first pair generated is kept only as a test reference and is never
            // returned. The recursive call produces the pair that is returned, and that pair is
            // tested against the reference.
            if (firstPair == null) {
                firstPair = pair;
                return generateKeyPair();
            }
            checkPairwiseConsistency(pair);
        }
        return pair;
    }

    /**
       Initializes this keypair generator with a generic keysize.

       @param keysize this parameter is ignored for SPEKE
       @param sr the source of randomness
    */
    public void initialize(int keysize, SecureRandom sr) {
        // The keysize argument is ignored. Only the random source changes, and prime and seed stay
        // as they were.
        Initializer.getInstance().setProviders(1);
        this.random = sr;
        firstPair = null;
    }

    /**
        Initializes this keypair generator with SPEKE specific parameters.

        @param parameterSpec must be of instance SPEKEParameterSpec
        @see SPEKEParameterSpec
    */
    public void initialize(SPEKEParameterSpec parameterSpec) throws InvalidParameterException {
        Initializer.getInstance().setProviders(1);
        // A seed longer than 26 encoded bytes is rejected. This throws a NullPointerException if
        // the spec's seed is null.
        if (parameterSpec.getS().toByteArray().length > maxSize + 1) {
            throw new InvalidParameterException("Invalid byte size of parameter S: " + parameterSpec.getS().toByteArray().length);
        }
        this.seed = parameterSpec.getS();
        this.prime = parameterSpec.getP();
        firstPair = null;
    }

    /**
        Creates a new SPEKE KeyPairGenerator.
    */
    public SPEKEKeyPairGenerator() {
        super("SPEKE");
    }

}
