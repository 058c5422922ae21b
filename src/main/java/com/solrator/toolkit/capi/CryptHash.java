package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Manages an instance of an Cryptographic Hash (Digest).
 */
public class CryptHash extends CapiHandle {


    private CryptProvider provider;
    private int hashSize = 0;
    private HashAlgorithms algorithm;

    /**
     * The handle set only tracks live native handles, so a zero handle is never registered and
     * close() on it does nothing.
     */
    CryptHash(long handle, CryptProvider provider, HashAlgorithms algorithm, int hashSize) {
        super(handle);
        synchronized (handles) {
            if (handle != 0) {
                handles.add(this);
            }
        }
        this.hashSize = hashSize;
        this.algorithm = algorithm;
        this.provider = provider;
    }

    /**
     * Returns an instance of hashing the specified algorithm using the specified Capi Provider.
     * @param provider The provider to use.
     * @param algorithm The algorithm to use.
     * @return The instance created.
     * @throws CapiException if the provider calls fail.
     */
    public static CryptHash getHashInstance(CryptProvider provider, HashAlgorithms algorithm) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.createHash(provider, algorithm, null);
    }

    /**
     * Returns the signed hash.
     * @return the signed hash.
     * @throws CapiException if the provider calls fail.
     */
    public byte[] getSignedHash() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] r = null;
        try {
            r = JniCapi.signHash(this, KeySpec.AT_SIGNATURE, 0);
        } catch (CapiException e) {
            // A container may hold only an exchange key pair; a missing signature keyset is
            // retried once with AT_KEYEXCHANGE, and any other error is rethrown unchanged.
            if (e.getSystemError() == Error.NTE_BAD_KEYSET) { //attempt an exchange key
                r = JniCapi.signHash(this, KeySpec.AT_KEYEXCHANGE, 0);
            } else {
                throw e;
            }
        }
        return r;
    }

    /**
     * Sets the hash value.
     * @param hashValue the hash value to set
     * @throws CapiException if the provider calls fail.
     */
    public void setHashValue(byte[] hashValue) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // The provider reports the digest length at creation, e.g. 20 bytes for a 160-bit hash; a
        // value of any other length is refused before reaching native code.
        if (hashValue.length != hashSize) {
            throw new CapiException("Given hash length does not match hash length required by CAPI");
        }

        JniCapi.setHashParam(this, HashParam.HP_HASHVAL, hashValue);
    }

    /**
     * Returns the hash value.
     * @return the hash value
     * @throws CapiException if the provider calls fail.
     */
    public byte[] getHashValue() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getHashValue(this);
    }

    /**
     * Updates the hash with these bytes
     * @param data The buffer from which the data bytes are to be read
     * @param offset The index of the beginning of the buffer
     * @param length The number of bytes to read
     * @throws CapiException if the provider calls fail.
     */
    public void update(byte[] data, int offset, int length) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        JniCapi.hashData(this, data, offset, length, 0);
    }

    /**
     * Returns the algorithm
     * @return the algorithm
     */
    public HashAlgorithms getAlgorithm() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return algorithm;
    }

    /**
     * Returns the provider
     * @return the provider
     */
    public CryptProvider getProvider() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return provider;
    }

    /**
     * Returns the hash size
     * @return the hash size
     */
    public int getHashSize() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return hashSize;
    }

    /**
    * Close this hash
    */
    public void close() {
        if (0 != getHandle()) {
            try {
                JniCapi.destroyHash(this);
                synchronized (handles) {
                    handles.remove(this);
                }
                clearHandle();
            } catch (CapiException e) {

                // On ERROR_BUSY the handle is kept and stays registered so close() can be called
                // again later; any other failure drops the handle, since retrying would not
                // succeed.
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
     * Shared by every hash instance; all access is synchronized on the set itself so close() and
     * printHandles() on different threads see a consistent view.
     */
    private static Set handles = new HashSet();

    /**
     * Diagnostic dump of hash handles not yet closed, optionally with the stack trace recorded
     * when each was created.
     */
    static void printHandles(boolean printStackTrace) {
        synchronized (handles) {
            System.out.println("Number of hashes in use: " + handles.size());
            System.out.println("Used hash handles:");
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
