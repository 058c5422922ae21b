/*
 * Produces DSA signatures with a private key held in a CAPI key container, and implements only the
 * signing half of the JCA signature engine. engineInitSign resolves the key, opening the container
 * first when it is given a CapiDummyPrivateKey, and obtains a SHA1CAPI digest. initializeHash then
 * creates a CAPI hash on the key's provider, but only when none exists yet. Updates feed that
 * hash, and engineSign reads back the hash value and the 40-byte signed hash, splits it into r and
 * s and passes them to RStoASN1. Every sign ends with reset, which closes the hash, key and
 * provider, so the next update starts a fresh hash.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.credentials.CapiDsaPrivateKey;
import com.solrator.toolkit.credentials.CapiDummyPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.EntrustDSA;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public class DsaCapi extends EntrustDSA {
	/**
	 * Provider and key opened from keyProvInfo; reset closes both and sets them to null.
	 */
	CryptProvider cryptProvider;
	CryptKey cryptKey;
	CapiDigest digest;
	/**
	 * Hash value read back during the last sign, and returned by getDigest.
	 */
	byte[] hashValue;
	/**
	 * Set only when engineInitSign was given a CapiDummyPrivateKey; it lets initializeHash reopen
	 * the container after reset.
	 */
	CryptKeyProvInfo keyProvInfo;
	CapiDsaPrivateKey privateKey;
	/**
	 * True once a CAPI hash exists for the current message; reset clears it.
	 */
	boolean initialized;

    /**
     * The digest object itself is kept and only its hash is closed, so initializeHash can create a
     * new hash on the same object.
     */
    void reset() {
	if(digest != null) {
	    digest.closeHash();
	}

	if(cryptKey != null) {
	    cryptKey.close();
	    cryptKey = null;
	}

	if(cryptProvider != null) {
	    cryptProvider.close();
	    cryptProvider = null;
	}

	initialized = false;
    }

    /**
     * Does nothing while initialized. Otherwise, if the key came from provider info and reset has
     * closed it, reopens the container, fetches the signature key and rebuilds privateKey before
     * it creates the hash.
     */
    void initializeHash() throws CapiException {
	if(!initialized) {
	    if(keyProvInfo != null && cryptKey == null) {
		cryptProvider = CryptProvider.getInstance(keyProvInfo.getContainerName(),
							  keyProvInfo.getProviderName(),
							  keyProvInfo.getProviderType(),
							  keyProvInfo.getFlags());

		cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);
		privateKey = (CapiDsaPrivateKey)CapiPrivateKey.getInstance(cryptKey);
	    }

	    // For a key passed in directly, keyProvInfo is null, and the hash is created on the
	    // provider of the key stored by engineInitSign.
	    digest.createCapiHash(privateKey.getCryptProvider());
	    initialized = true;
	}

	return;
    }

	
	/**
	 * Null until engineSign has read a hash value.
	 */
	public final byte[] getDigest() {
		SecurityEngine.assertCryptoOperationsAllowed();
	    return this.hashValue;
	}

	protected final boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException("Signature verification is not supported");
	}

	/**
	 * Creates the CAPI hash on first use after an init or after a sign, then adds the bytes to it;
	 * a CAPI failure is rethrown as SignatureException.
	 */
	protected void engineUpdate(byte[] input, int inputOffset, int inputLength) throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
	    try {
			initializeHash();
	    } catch(CapiException je) {
		throw new SignatureException("Could not initialize hashing in CAPI: " +
					     je.getMessage());
	    }

	    this.digest.update(input, inputOffset, inputLength);
	}

	protected void engineUpdate(byte input) throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
	    try {
		initializeHash();
	    } catch(CapiException je) {
		throw new SignatureException("Could not initialize hashing in CAPI: " +
					     je.getMessage());
	    }

	    this.digest.update(input);
	}

	protected final void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException("Signature verification through CAPI is not supported");
	}

	/**
	 * Ensures a hash exists, so signing an empty message still works. It captures the hash value
	 * for getDigest, then fetches and converts the signature.
	 */
	protected byte [] engineSign() throws SignatureException {
	SecurityEngine.assertCryptoOperationsAllowed();

	    try {
		initializeHash();
	    } catch(CapiException je) {
		throw new SignatureException("Could not initialize hashing in CAPI: " +
					     je.getMessage());
	    }

	    try {
			this.hashValue = this.digest.getHash().getHashValue();
			byte[] tmp = this.digest.getHash().getSignedHash();	
			// Only a 40-byte result is accepted, 20 bytes each for r and s.
			if(tmp.length != 40) {
			    throw new SignatureException("Signed data returned from CAPI device has incorrect length");
			}
			byte[] _r = new byte[20];
			// Bytes 20 to 39 become r, and bytes 0 to 19 become s.
			System.arraycopy(tmp, 20, _r, 0, 20);
			byte[] _s = new byte[20];
			System.arraycopy(tmp, 0, _s, 0, 20);
			// Signum 1 reads each half as an unsigned big-endian magnitude, so a leading byte of
			// 0x80 or more still gives a positive value.
			BigInteger r = new BigInteger(1, _r);
			BigInteger s = new BigInteger(1, _s);

			tmp = EntrustDSA.RStoASN1(r,s);
			return tmp;
	    } catch (CapiException je) {
		throw new SignatureException("Could not sign message digest: " + je.toString());
	    } finally {
		// Runs on success and on failure, so the next update opens a fresh hash, and for a
		// container key a fresh provider and key too.
		reset();
	    }
	}

	/**
	 * Any key that is not a CapiDsaPrivateKey, and does not resolve to one, is rejected. Every
	 * failure path calls reset before it throws.
	 */
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
	    // Cleared so that a key given directly never reuses container info from an earlier init.
	    keyProvInfo = null;
	    if(privateKey instanceof CapiDummyPrivateKey) {
		CapiDummyPrivateKey apk = (CapiDummyPrivateKey)privateKey;
		keyProvInfo = apk.getCryptKeyProvInfo();

		try {
		    cryptProvider = CryptProvider.getInstance(keyProvInfo.getContainerName(),
							      keyProvInfo.getProviderName(),
							      keyProvInfo.getProviderType(),
							      keyProvInfo.getFlags());

		    cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);
		    // Reassigns the parameter, so the type check below applies to the key resolved from
		    // the container.
		    privateKey = CapiPrivateKey.getInstance(cryptKey);

		} catch (CapiException je) {
		    reset();
		    throw new InvalidKeyException("Could not retrieve key information from CAPI: " + je.getMessage());
		}
	    }

	    if(!(privateKey instanceof CapiDsaPrivateKey)) {
		reset();
		throw new InvalidKeyException("Private key is not a CAPI DSA key");
	    }

	    this.privateKey = (CapiDsaPrivateKey)privateKey;

		try {
		    // A digest that is not a CapiDigest is reported through the ClassCastException branch.
		    this.digest = (CapiDigest)MessageDigest.getInstance("SHA1CAPI", "Entrust");
		    initialized = false;
		} catch(NoSuchProviderException cc) {
		    reset();
		    throw new InvalidKeyException("Unable to get message digest for given private key: " + 
						  cc.getMessage());
		} catch (NoSuchAlgorithmException _ex) {
		    reset();
		    throw new InvalidKeyException("Unable to get message digest for given private key: " + 
						  _ex.getMessage());
		} catch (ClassCastException ex) {
		    reset();
		    throw new InvalidKeyException("Unable to get message digest for given private key: " + 
						  ex.getMessage());
		}

		// For a container key, cryptKey is already open, so initializeHash only creates the hash.
		try {
			initializeHash();
		} catch(CapiException je) {
		    reset();
		    throw new InvalidKeyException("Unable to get message digest for given private key: " + 
						  je.getMessage());

		}
	}

	/**
	 * Parameters are not supported in either direction.
	 */
	protected final Object engineGetParameter(String param) throws InvalidParameterException {
		throw new InvalidParameterException("Cannot query values for CAPI keys");
	}

	protected final void engineSetParameter(String param, Object value) throws InvalidParameterException  {
		throw new InvalidParameterException("Parameters cannot be set for CAPI signatures");
	}
}
