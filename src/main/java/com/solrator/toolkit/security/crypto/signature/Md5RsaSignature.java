package com.solrator.toolkit.security.crypto.signature;

/**
 * MD5 with RSA encryption signatures.
 * <p>
 * <b>Thread-Safety:</b> This class provides access to JCE Signature
 * implementations.  These JCE implementations are
 * not guaranteed to be thread safe, and therefore these classes are
 * also not guaranteed to be thread safe.
 *
 * @see	RsaSignature
 */
public class Md5RsaSignature extends RsaSignature {
    /**
     * Binds this RSA signature to the MD5 digest identifier.
     */
    public Md5RsaSignature() {
	super(RsaSignature.MessageDigestAlgorithmId.md5);
    }
}
