/*
 * Signs a precomputed SSL3 SHA-1/MD5 digest with a CAPI RSA key. Updates fill digestValue
 * directly, and engineSign sets it as the CAPI hash value and returns the signed hash unchanged.
 * engineInitSign sizes the buffer from the digest that the superclass sets up, so init must come
 * before any update.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;

public class RawSslRsaSignatureCapi extends RsaSignatureCapi {
    private int position;

    private void clearBuffer() {
	this.position = 0;
	releaseResources();
    }

    protected final void engineUpdate(byte[] input, int offset, int inputLength) throws SignatureException, ArrayIndexOutOfBoundsException {
	SecurityEngine.assertCryptoOperationsAllowed();
	if ((inputLength < 0) || (offset < 0) || ((offset + inputLength) > input.length)) {
	    throw new ArrayIndexOutOfBoundsException("Given offset/length are outside of array bounds.");
	}
	// All or nothing: a call that would run past the end of the buffer throws before it copies
	// anything.
	if((this.position + inputLength) > this.digestValue.length) {
	    throw new SignatureException("Cannot add more data to be signed");
	}

	for (int i = offset; i < (inputLength + offset); i++) {
	    this.digestValue[this.position] = input[i];
	    this.position++;
	}
    }

    protected final void engineUpdate(byte input) throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
	if(this.position < this.digestValue.length) {
	    this.digestValue[this.position++] = input;
	} else {
	    throw new SignatureException("Cannot add more data to be signed");
	}

    }

    protected final byte[] engineSign() throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
	try {
	    initializeHash();
	} catch (CapiException capiException) {
	    throw new SignatureException("Could not initialize hashing in CAPI: " +
					 capiException.getMessage());
	}

	try {
	    // Replaces the CAPI hash's value with the buffered bytes, so no message hashing takes
	    // place.
	    this.digest.getHash().setHashValue(this.digestValue);
	    return this.digest.getHash().getSignedHash();
	} catch (CapiException je) {
	    throw new SignatureException("Could not sign message digest: " +
			     je.getMessage());
	} finally {
	    // Runs even when signing fails, so the next message starts at position 0 with resources
	    // released.
	    clearBuffer();
	}
    }

    protected final void engineInitSign(PrivateKey privateKey)  throws InvalidKeyException {
        super.engineInitSign(privateKey);
	// Must follow super.engineInitSign, which provides the digest whose length sizes the buffer.
	this.digestValue = new byte[digest.getDigestLength()];
	this.position = 0;
    }

    public RawSslRsaSignatureCapi() {
	super(HashAlgorithms.CALG_SSL3_SHAMD5, RsaSignature.MessageDigestAlgorithmId.sslSha1Md5);
    }
}
