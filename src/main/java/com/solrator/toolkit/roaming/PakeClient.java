package com.solrator.toolkit.roaming;

import com.solrator.toolkit.roaming.speke.SPEKEKeyAgreement;
import com.solrator.toolkit.roaming.speke.SPEKEKeyPairGenerator;
import com.solrator.toolkit.roaming.speke.SPEKEParameterSpec;
import com.solrator.toolkit.roaming.speke.SPEKEPrivateKey;
import com.solrator.toolkit.roaming.speke.SPEKEPublicKey;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The client side of the password-authenticated key exchange with the Roaming Server (SPEKE over the
 * default 1024-bit prime). Both sides know the shared secret SHA-1(encodePassword(id, password)) -- the
 * client from the password, the server from registration -- and take it as the SPEKE generator S. The
 * client sends Q<sub>c</sub> = S<sup>r</sup> mod P, the server answers Q<sub>s</sub>, and both compute
 * Q<sup>r</sup> mod P, from which deriveKey makes the session key. A wrong password gives another key.
 */
public class PakeClient {

    private SPEKEPrivateKey privateKey;
    private byte[] secret;

    /** The user id and the password as one byte string: UTF-8 of the id, a zero byte, UTF-8 of the password. */
    public static ByteArray encodePassword(String id, SecureStringBuffer password) {
        // The zero byte separates id and password, so "ab" with "c" and "a" with "bc" encode
        // differently. The UTF-8 copy of the password is wiped once it has been appended.
        byte[] pwd = password.toUTF8ByteArray();
        ByteArray encoded = new ByteArray();
        encoded.append(id.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        encoded.append(new byte[1]);
        encoded.append(pwd);
        SecureUtils.wipe(pwd);
        return encoded;
    }

    /** The secret the Roaming Server keeps for the user: SHA-1 of the encoded id and password. */
    public static ByteArray computeSharedSecret(String id, SecureStringBuffer password) {
        ByteArray encoded = encodePassword(id, password);
        try {
            return new ByteArray(sha1(encoded.getArray()));
        } finally {
            // The encoded password is wiped even if hashing fails.
            encoded.wipe();
        }
    }

    /** The SPEKE parameters (default prime, generator S) of a shared secret. */
    public static SPEKEParameterSpec parameters(byte[] sharedSecret) {
        // The secret is read as an unsigned big-endian number, so a 20-byte SHA-1 gives a 160-bit
        // generator whatever its first bit is.
        return new SPEKEParameterSpec(new BigInteger(1, sharedSecret));
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }

    /** @return the client's public value Q<sub>c</sub> (unsigned, big-endian) for the login request */
    public ByteArray createRequest(ByteArray encodedPassword) {
        // Same derivation as computeSharedSecret, so the generator matches the one the server
        // holds for the user.
        byte[] sharedSecret = sha1(encodedPassword.getArray());
        SPEKEKeyPairGenerator generator = new SPEKEKeyPairGenerator();
        generator.initialize(parameters(sharedSecret));
        SecureUtils.wipe(sharedSecret);
        KeyPair pair = generator.generateKeyPair();
        privateKey = (SPEKEPrivateKey) pair.getPrivate();
        // toByteArray is two's complement and adds a leading zero byte when the top bit is set.
        // Read as unsigned, the value is unchanged.
        return new ByteArray(((SPEKEPublicKey) pair.getPublic()).getQ().toByteArray());
    }

    /**
     * Computes the agreed secret from the server's public value Q<sub>s</sub> (unsigned, big-endian).
     *
     * @param prime the prime of the exchange, which must be the one the request was made with
     */
    public void processResponse(byte[] response, BigInteger prime) throws InvalidKeyException {
        // processResponse is valid only after createRequest, and not after clear.
        if (privateKey == null)
            throw new IllegalStateException("No request was created");
        secret = agree(privateKey, new BigInteger(1, response), prime);
    }

    /**
     * The SPEKE secret of a private key and the other side's public value; rejects a public value outside
     * 2 .. P-2, which would confine the secret to a trivial value.
     */
    public static byte[] agree(SPEKEPrivateKey privateKey, BigInteger q, BigInteger prime) throws InvalidKeyException {
        // Accepts only 2 .. P-2. For example, q = 1 always gives 1, and q = P-1 gives only 1 or
        // P-1.
        if (q.compareTo(BigInteger.ONE) <= 0 || q.compareTo(prime.subtract(BigInteger.ONE)) >= 0)
            throw new InvalidKeyException("Bad SPEKE public value");
        // The prime comes from the caller, and the generator S from the private key's own
        // parameters.
        SPEKEParameterSpec params = new SPEKEParameterSpec(prime, privateKey.getParams().getS());
        SPEKEKeyAgreement agreement = new SPEKEKeyAgreement();
        agreement.engineInit(privateKey, params, null);
        agreement.engineDoPhase(new SPEKEPublicKey(q, params), true);
        // The clone is returned so the array does not depend on the agreement object.
        return agreement.engineGenerateSecret().clone();
    }

    /** The session key of the type ("CAST5", "DES", "DESede", "AES") made from the agreed secret. */
    public SecretKey deriveKey(String keyType) {
        if (secret == null)
            throw new IllegalStateException("No key was agreed");
        return deriveKey(secret, keyType);
    }

    /** The session key of the type made from a SPEKE secret: the first bytes of ExtendedHasher(secret). */
    public static SecretKey deriveKey(byte[] secret, String keyType) {
        // DES takes 8 bytes, DESede 24, and every other name 16 (CAST5 and AES at 128 bits). Names
        // are compared ignoring case.
        int length = keyType.equalsIgnoreCase("DES") ? 8 : keyType.equalsIgnoreCase("DESede") ? 24 : 16;
        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(secret);
        byte[] key = hasher.getOutput(length, 1);
        hasher.wipe();
        // The key bytes are wiped in finally, whether or not the SecretKey can be built.
        try {
            return new SecretKey(key, keyType);
        } finally {
            SecureUtils.wipe(key);
        }
    }

    /** Forgets the private value and the agreed secret. */
    public void clear() {
        // Afterwards processResponse and deriveKey throw IllegalStateException until a new request
        // is created.
        privateKey = null;
        SecureUtils.wipe(secret);
        secret = null;
    }
}
