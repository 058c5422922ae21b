/*
 * Computes an SSL3-style combined digest by feeding every input to separate SHA and MD5 CAPI
 * hashes, then joining their values MD5 first and storing the result in the inherited SSL3_SHAMD5
 * hash, which getHash() returns. Reset is deferred: a digest sets a flag, and the next update
 * rebuilds all three hashes from the SHA hash's provider. createCapiHash must be called with a
 * provider before any update or digest, since the constructor creates no hashes.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.CryptHash;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

public final class Ssl3ShaMd5Capi extends CapiDigest {

    /**
     * Set by engineDigest and cleared by engineReset, so the finished hashes and the combined
     * value stay in place until new input arrives.
     */
    private boolean needsReset;
    private CryptHash shaHash;
    private CryptHash md5Hash;

    private void resetIfNeeded(){
        if(needsReset){
            engineReset();
        }
    }

    protected void engineReset(){
        // The provider is read before closeHash so that the rebuilt hashes use the same one.
        CryptProvider provider = shaHash.getProvider();
        closeHash();
        try {
            createCapiHash(provider);
        } catch (com.solrator.toolkit.exceptions.CapiException ce) {
            throw new SecurityException("Could not reset digest: " + ce.toString());
        }
        needsReset = false;
    }

    protected final byte[] engineDigest() {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] aoctParent = null;
        try {
            byte[] value = shaHash.getHashValue();
            shaHash.close();
            byte[] md5Value = md5Hash.getHashValue();
            md5Hash.close();
            // MD5 digest followed by SHA digest
            aoctParent = new byte[value.length + md5Value.length];
            // With a 16-byte MD5 value and a 20-byte SHA value, the buffer is 36 bytes: MD5 in
            // bytes 0 to 15 and SHA in bytes 16 to 35.
            System.arraycopy(md5Value, 0, aoctParent, 0, md5Value.length);
            System.arraycopy(value, 0, aoctParent, md5Value.length, value.length);
            // The parent SSL3_SHAMD5 hash receives the joined value, so callers of getHash() get a
            // CAPI hash that holds it.
            getHash().setHashValue(aoctParent);
        } catch (CapiException ex) {
            throw new SecurityException("Failed to retrieve message digest: " + ex.toString());
        }
        // Resetting here would discard the value just stored via getHash(), so the rebuild waits
        // for the next update.
        needsReset = true;
        return aoctParent;
    }

    protected final void engineUpdate(byte[] input, int offset, int length) {
        SecurityEngine.assertCryptoOperationsAllowed();
        resetIfNeeded();
        try {
            shaHash.update(input,offset,length);
            md5Hash.update(input,offset,length);
        } catch (CapiException ex) {
            throw new SecurityException("Failed to update message digest: " +ex.toString());
        }
    }

    protected final void engineUpdate(byte input) {
        SecurityEngine.assertCryptoOperationsAllowed();
        resetIfNeeded();
        try {
            byte[] buffer = new byte[]{input};
            shaHash.update(buffer,0,buffer.length);
            md5Hash.update(buffer,0,buffer.length);
        }
        catch (CapiException ex) {
            throw new SecurityException("Failed to update message digest: " +ex.toString());
        }
    }


    public final void createCapiHash(CryptProvider provider) throws CapiException {
        // The parent creates the SSL3_SHAMD5 hash, and its algorithm check passes because the
        // constructor supplies CALG_SSL3_SHAMD5.
        super.createCapiHash(provider);
        shaHash = CryptHash.getHashInstance(provider, HashAlgorithms.CALG_SHA);
        md5Hash = CryptHash.getHashInstance(provider, HashAlgorithms.CALG_MD5);
    }

    public void closeHash(){
       super.closeHash();
       if(shaHash != null){
           shaHash.close();
       }
       if(md5Hash != null){
           md5Hash.close();
       }
    }

    public Ssl3ShaMd5Capi(){
        super("SSL3_SHAMD5", HashAlgorithms.CALG_SSL3_SHAMD5);
    }

}
