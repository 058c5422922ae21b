package com.solrator.toolkit.security.crypto.signature;

/**
 * SHA-1 with RSA encryption signatures ("SHA-1/RSA" of the Entrust provider).
 *
 * @see	RsaSignature
 */
public final class Sha1RsaSignature extends RsaSignature {
    public Sha1RsaSignature() {
	super(RsaSignature.MessageDigestAlgorithmId.sha1);
    }
}
