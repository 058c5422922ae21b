/*
 * Binds the CAPI RSA signature to MD5 by passing both the CAPI hash algorithm and the digest id.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.HashAlgorithms;

public final class Md5RsaSignatureCapi extends RsaSignatureCapi {
    public Md5RsaSignatureCapi() {
	super(HashAlgorithms.CALG_MD5, RsaSignature.MessageDigestAlgorithmId.md5);
    }
}
