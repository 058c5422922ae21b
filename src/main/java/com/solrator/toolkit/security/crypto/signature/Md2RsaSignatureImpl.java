package com.solrator.toolkit.security.crypto.signature;

/**
 * Signature class which implements MD2/RSA.
 *
 * <p>
 * This class is instantiated with digest id value of
 * "<code>RsaSignature.MessageDigestAlgorithmId.md2</code>".
 * </p>
 */
public final class Md2RsaSignatureImpl extends RsaSignatureImpl {
    /**
     * Package-private constructor which associates this signature implementation
     * with MD2 digest id.
     */
    Md2RsaSignatureImpl() {
	// Fixes this implementation to the MD2 digest identifier.
	super(RsaSignature.MessageDigestAlgorithmId.md2);
    }
}
