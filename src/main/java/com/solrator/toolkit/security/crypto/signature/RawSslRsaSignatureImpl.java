/*
 * Accepts a precomputed 36-byte SHA-1 plus MD5 value in place of a message, and collects it byte
 * by byte into the inherited digest buffer. Each sign or verify init runs the superclass init
 * first, then replaces that buffer and rewinds the write position.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Signature class which implements the raw encryption of the
 * concatenated SHA-1 and MD5 digests.
 * 
 * <p>
 * This class is instantiated with digest id value of
 * "<code>RsaSignature.MessageDigestAlgorithmId.rawSslSha1Md5</code>".
 */
public class RawSslRsaSignatureImpl extends RsaSignatureImpl {
    /**
     * The position in the buffer to be written next.
     */
    private int position;

    /**
     * 20 bytes of SHA-1 followed by 16 bytes of MD5.
     */
    private static final int DIGEST_LENGTH = 36;

    protected final void engineUpdate(byte[] input, int offset, int inputLength) throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
	// A bad range raises a plain IndexOutOfBoundsException. A range that would overflow the buffer
	// raises SignatureException below and leaves the buffer untouched.
	if ((inputLength < 0) || (offset < 0) || ((offset + inputLength) > input.length)) {
	    throw new IndexOutOfBoundsException();
	}

	if (this.position + inputLength > DIGEST_LENGTH) {
	    throw new SignatureException("Cannot add given data to signature, only "+DIGEST_LENGTH+" bytes of data can be signed");
	}
	
	for (int i = offset; i < (inputLength + offset); i++) {
	    this.digest[this.position] = input[i];
	    this.position++;
	}
    }


    protected final void engineUpdate(byte input) throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
	if(this.position < DIGEST_LENGTH) {
	    this.digest[this.position++] = input;
	} else {
	    throw new SignatureException("Cannot add more data to be signed");
	}
    }

    protected final void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
	    super.engineInitSign(privateKey);
	    // Allocated after super.engineInitSign, so this fresh buffer is the one in place when
	    // updates start.
	    this.digest = new byte[DIGEST_LENGTH];
	    this.position = 0;
    }

    protected final void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
	    super.engineInitVerify(publicKey);
	    // Verification uses the same 36-byte buffer, filled by the same update methods.
	    this.digest = new byte[DIGEST_LENGTH];
	    this.position = 0;
    }

    public RawSslRsaSignatureImpl() {
	super(RsaSignature.MessageDigestAlgorithmId.rawSslSha1Md5);
    }
}
