package com.solrator.toolkit.security.crypto.signature;

/**
 * RSA signature  containing the concatenated SHA-1/MD5 raw digest.
 * <p>
 * <b>Thread-Safety:</b> This class provides access to JCE Signature
 * implementations.  These JCE implementations are
 * not guaranteed to be thread safe, and therefore these classes are
 * also not guaranteed to be thread safe.
 *
 * @see	RsaSignature
 */
public final class RawSslRsaSignature extends RsaSignature {
    public RawSslRsaSignature() {
	super(RsaSignature.MessageDigestAlgorithmId.rawSslSha1Md5);
    }
}
