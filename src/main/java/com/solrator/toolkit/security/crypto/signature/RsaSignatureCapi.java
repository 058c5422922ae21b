/*
 * Signs through a CAPI key: engineInitSign opens the container of a CapiDummyPrivateKey, creates a
 * CapiDigest and its hash on the key's provider, updates feed that hash, and engineSign reads the
 * hash value and its signature and then releases the hash. releaseResources clears the initialized
 * flag, and initializeHash, run first in every update and sign, rebuilds the hash and any
 * dummy-key handles, so one init serves many signatures.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.credentials.CapiDummyPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * RSA signer backed by a CAPI key container: the digest is computed in CAPI and signed there. Only
 * signing is supported; verification runs in software (RsaSignature).
 */
public class RsaSignatureCapi extends RsaSignature {
	private final HashAlgorithms hashAlgorithm;
	/**
	 * Opened and closed here only for a dummy key, whose keyProvInfo is kept; the handles of a
	 * CapiRsaPrivateKey given by the caller are never closed here.
	 */
	private CryptProvider cryptProvider;
	private CryptKey cryptKey;
	private CryptKeyProvInfo keyProvInfo;
	private CapiRsaPrivateKey privateKey;
	private boolean initialized;
	/** The CAPI hash of the data to be signed. */
	CapiDigest digest;
	/** The digest value of the last signature. */
	byte[] digestValue;

	protected RsaSignatureCapi(HashAlgorithms hashAlgorithm, MessageDigestAlgorithmId digestAlgorithmId) {
		super(digestAlgorithmId);
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * Releases the CAPI hash, and the key and provider opened for a CapiDummyPrivateKey; the next
	 * update or sign creates them again.
	 */
	void releaseResources() {
		if (digest != null)
			digest.closeHash();
		// keyProvInfo marks the dummy-key case, where the key and provider belong to this signer.
		if (keyProvInfo != null) {
			if (cryptKey != null)
				cryptKey.close();
			if (cryptProvider != null)
				cryptProvider.close();
			cryptKey = null;
			cryptProvider = null;
		}
		initialized = false;
	}

	void initializeHash() throws CapiException {
		if (initialized)
			return;
		// Only after releaseResources dropped the dummy key's handles; during engineInitSign the
		// key is already open, so it is not opened twice.
		if (keyProvInfo != null && cryptKey == null) {
			cryptProvider = CryptProvider.getInstance(keyProvInfo.getContainerName(), keyProvInfo.getProviderName(),
					keyProvInfo.getProviderType(), keyProvInfo.getFlags());
			cryptKey = CryptKey.getInstance(cryptProvider, keyProvInfo.getKeySpec());
			privateKey = (CapiRsaPrivateKey) CapiPrivateKey.getInstance(cryptKey);
		}
		// The hash is created on the provider that holds the signing key.
		digest.createCapiHash(privateKey.getCryptKey().getCryptProvider());
		initialized = true;
	}

	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		// Must run before keyProvInfo is cleared, since releaseResources uses it to decide whether
		// to close the previous key and provider.
		releaseResources();
		keyProvInfo = null;
		try {
			if (key instanceof CapiDummyPrivateKey) {
				keyProvInfo = ((CapiDummyPrivateKey) key).getCryptKeyProvInfo();
				cryptProvider = CryptProvider.getInstance(keyProvInfo.getContainerName(), keyProvInfo.getProviderName(),
						keyProvInfo.getProviderType(), keyProvInfo.getFlags());
				cryptKey = CryptKey.getInstance(cryptProvider, keyProvInfo.getKeySpec());
				key = CapiPrivateKey.getInstance(cryptKey);
			}
			if (!(key instanceof CapiRsaPrivateKey))
				throw new InvalidKeyException("Private key is not a CAPI RSA key");
			privateKey = (CapiRsaPrivateKey) key;
			digest = new CapiDigest(getDigestAlgorithm().getAlgorithmName() + "CAPI", hashAlgorithm) {
			};
			// Creating the hash here makes a hash that CAPI cannot create fail at init as an
			// InvalidKeyException rather than at the first update.
			initializeHash();
		} catch (CapiException e) {
			// Both failure paths release what was opened so far; a CapiException becomes an
			// InvalidKeyException carrying its message.
			releaseResources();
			throw new InvalidKeyException("Could not prepare the CAPI key for signing: " + e.getMessage());
		} catch (InvalidKeyException e) {
			releaseResources();
			throw e;
		}
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException("Signature verification through CAPI is not supported");
	}

	protected void engineUpdate(byte b) throws SignatureException {
		engineUpdate(new byte[] { b }, 0, 1);
	}

	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
		try {
			initializeHash();
		} catch (CapiException e) {
			throw new SignatureException("Could not initialize hashing in CAPI: " + e.getMessage());
		}
		digest.update(b, off, len);
	}

	/** The signature as CAPI gives it, made big-endian by the CAPI layer. */
	protected byte[] engineSign() throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
		try {
			// Also covers a sign with no update, which then signs the hash of empty data.
			initializeHash();
			digestValue = digest.getHash().getHashValue();
			return digest.getHash().getSignedHash();
		} catch (CapiException e) {
			throw new SignatureException("Could not sign message digest: " + e.getMessage());
		} finally {
			// Runs on success and on failure, so the next update or sign starts a new hash for new
			// data.
			releaseResources();
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException("Signature verification through CAPI is not supported");
	}
}
