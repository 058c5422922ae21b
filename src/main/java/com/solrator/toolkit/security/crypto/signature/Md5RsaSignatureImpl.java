package com.solrator.toolkit.security.crypto.signature;

/**
 * Signature class which implements MD5/RSA encryption.
 *
 * <p>
 * This class is instantiated with digest id value of
 * "<code>RsaSignature.MessageDigestAlgorithmId.md5</code>".
 * </p>
 */
public final class Md5RsaSignatureImpl extends RsaSignatureImpl {
    /**
     * Package-private constructor which associates this signature implementation
     * with MD5 digest id.
     */
    Md5RsaSignatureImpl() {
	// Fixes this implementation to the MD5 digest identifier.
	super(RsaSignature.MessageDigestAlgorithmId.md5);
    }
}
