package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Manages an instance of an Cryptographic Key.
 */
public class CryptKey extends CapiHandle {

    private CryptProvider provider;
    private KeyAlgorithms algorithm;

    CryptKey(long handle) {
        super(handle);
        synchronized (handles) {
            if (handle != 0) {
                handles.add(this);
            }
        }
    }

    /**
     * Returns the CryptProvider which created this key.
     * @return the provider
     */
    public CryptProvider getCryptProvider() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return provider;
    }

    /**
     * Returns the specified aspect of this key.
     * @param param The key parameter to get
     * @return the key parameter as a byte array.
     * @throws CapiException if the provider calls fail.
     */
    public byte[] getKeyParameter(KeyParam param) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getKeyParam(this, param);
    }

    /**
     * Returns the algorithm
     * @return the algorithm
     * @throws CapiException if the provider calls fail.
     */
    public KeyAlgorithms getAlgorithm() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The algorithm is looked up from the key's KP_ALGID parameter once and cached; if the id
        // maps to a non-key algorithm, null is returned and the lookup repeats on the next call.
        if (algorithm != null) {
            return algorithm;
        } else {
            Algorithms alg = Algorithms.findByCode(CapiConstants.bytesToConstant(getKeyParameter(KeyParam.KP_ALGID), 0));
            if (alg instanceof KeyAlgorithms) {
                algorithm = (KeyAlgorithms) alg;
            }
            return algorithm;
        }
    }

	/**
	 *
	 * Decrypts the given ciphertext using this key.
	 * @param finalBlock if set then decrypt the end of the file.
	 * @param data the ciphertext to decrypt.
	 * @param offset the starting index in the array.
	 * @param length the number of bytes to decrypt
	 * @return decrypted ciphertext
	 * @throws CapiException if the provider calls fail.
	 */
	public byte[] decrypt(boolean finalBlock, byte[] data, int offset, int length) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		// Checked here so a bad range fails in Java rather than in native code; e.g. offset 4 and
		// length 8 on a 10-byte array is rejected.
		if ((offset < 0) || (length < 0) || (offset + length > data.length)) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return JniCapi.decrypt(this, null, finalBlock, 0, data, offset, length);
	}


	/**
	 * Encrypts the given clear text using this key.
	 * @param finalBlock if set then encrypt the end of the file.
	 * @param data the cleartext to encrypt.
	 * @param offset the starting index in the array.
	 * @param length the number of bytes to encrypt.
	 * @return the ciphertext
	 * @throws CapiException if the provider calls fail.
	 */
	public byte[] encrypt(boolean finalBlock, byte[] data, int offset, int length) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		// Same bounds rule as decrypt: offset and length must be non-negative and fit inside data.
		if ((offset < 0) || (length < 0) || (offset + length > data.length)) {
			throw new ArrayIndexOutOfBoundsException();
		}

		return JniCapi.encrypt(this, null, finalBlock, 0, data, offset, length);
	}


     /**
     * Close this Key
     */
    public void close() {
        if (0 != getHandle()) {
            try {
                JniCapi.destroyKey(this);
                synchronized (handles) {
                    handles.remove(this);
                }
                clearHandle();

            } catch (CapiException e) {
                // ERROR_BUSY keeps the key handle for a later close(); every other failure
                // discards it.
                if (e.getSystemError() != Error.ERROR_BUSY) {
                    synchronized (handles) {
                        handles.remove(this);
                    }
                    clearHandle();
                }
            }
        }
    }

    /**
     * Imports a key using this CAPI Provider.
     * @param provider the provider that will create this key.
     * @param keyBlob a Data buffer of BLOB (which is the native encoding of private keys and sessions keys in CryptoAPI)
     * @param decryptionKey the key to use for decryption during the import, or null
     * @param flags specifies whether the key is exportable and whether an external agent can use the key.
     * @return the new key.
     * @throws CapiException if the provider calls fail.
     */
    public static CryptKey importKey(CryptProvider provider, byte[] keyBlob, CryptKey decryptionKey, int flags)
        throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        CryptKey ck = JniCapi.importKey(provider, keyBlob, decryptionKey, flags);
        // Keys made by the native layer carry no provider, so it is attached here;
        // getCryptProvider() returns null for keys created any other way.
        ck.provider = provider;
        return ck;
    }

    /**
     * Gets this key's instance specified by the provider.
     * @param provider The provider.
     * @param keySpec The specification of the key
     * @return the key instance
     * @throws CapiException if the provider calls fail.
     */
    public static CryptKey getInstance(CryptProvider provider, KeySpec keySpec) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        CryptKey ck = JniCapi.getUserKey(provider, keySpec);
        ck.provider = provider;
        return ck;
    }
    /**
     * Shared registry of open key handles, guarded by synchronizing on the set.
     */
    private static Set handles = new HashSet();

    static void printHandles(boolean printStackTrace) {
        synchronized (handles) {
            System.out.println("Number of keys in use: " + handles.size());
            System.out.println("Used key handles:");
            Iterator it = handles.iterator();
            while (it.hasNext()) {
                CapiHandle ch = (CapiHandle) it.next();
                System.out.println(ch.getHandle());
                if (printStackTrace && ch.creationTrace != null) {
                    ch.creationTrace.printStackTrace(System.out);
                }
            }
            System.out.println();
        }
    }
}
