/*
 * Signs a 20-byte SHA-1 value supplied by the caller with a CAPI DSA key instead of hashing a
 * message. Updates copy bytes into the hashValue buffer, and engineSign loads that buffer into the
 * CAPI hash before it hands off to DsaCapi's signing.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;

public final class RawDsaCapi extends DsaCapi {
	private int position;

	private void clearBuffer() {
		this.position = 0;
		reset();
	}

	protected void engineUpdate( byte[] input, int offset, int inputLength ) throws SignatureException, ArrayIndexOutOfBoundsException {
		SecurityEngine.assertCryptoOperationsAllowed();

		if ((inputLength < 0) || (offset < 0) || ((offset + inputLength) > input.length)) {
			throw new ArrayIndexOutOfBoundsException("Given offset/length are outside of array bounds.");
		}

		// Rejects the whole call if it would run past the buffer, and nothing is copied. For
		// example, position 15 plus 6 bytes gives 21 > 20.
		if ((this.position + inputLength) > this.hashValue.length) {
			throw new SignatureException("Cannot add more data to be signed");
		}
	
		for (int i = offset; i < (inputLength + offset); i++) {
			this.hashValue[this.position] = input[i];
			this.position++;
		}
	}

	protected void engineUpdate(byte input) throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
		if (this.position < this.hashValue.length) {
			this.hashValue[this.position++] = input;
		}else {
			throw new SignatureException("Cannot add more data to be signed");
		}
	}

	protected byte[] engineSign() throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
		try {
			initializeHash();
		} catch (CapiException capiException) {
			throw new SignatureException("Could not initialize hashing in CAPI: " +
					capiException.getMessage());
		}

		try {
			// Sets the hash value so the signature covers the buffered bytes. super.engineSign
			// finds the hash already initialized, and it stores the value it reads back into
			// hashValue.
			this.digest.getHash().setHashValue(this.hashValue);
			return super.engineSign();
		} catch (CapiException je) {
			throw new SignatureException("Could not sign message digest: " + je.toString());
		} finally {
			clearBuffer();
		}

	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		// Each init starts a new, empty buffer the size of a SHA-1 value.
		this.hashValue = new byte[20];
		this.position = 0;
		super.engineInitSign(privateKey);
	}
}
