package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.HashAlgorithms;

/**
 * SHA-1 with RSA signatures made in the CAPI container of the key ("SHA-1/RSA" with a CAPI key).
 */
public final class Sha1RsaSignatureCapi extends RsaSignatureCapi {
    public Sha1RsaSignatureCapi() {
	super(HashAlgorithms.CALG_SHA1, RsaSignature.MessageDigestAlgorithmId.sha1);
    }
}
