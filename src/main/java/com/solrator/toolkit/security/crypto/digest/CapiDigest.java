package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.CryptHash;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.MessageDigest;

/**
   Digest implementation based on MD5 and SHA1.
 */
public abstract class CapiDigest extends MessageDigest {

    private HashAlgorithms algorithm;
    private CryptHash hash;

    /**
       Returns the length of the digest, in bytes, from the
       MD or SHA hash algorithm used to initially create the CryptHash.
       @return the length of the digest, in bytes
     */
    protected final int engineGetDigestLength() {
        SecurityEngine.assertCryptoOperationsAllowed();

        // Throws a NullPointerException until createCapiHash has run, because hash is set only
        // there.
        return hash.getHashSize();
    }

    protected void engineReset() {
        // The provider is read before close, so the replacement hash is created on the same
        // provider.
        CryptProvider provider = hash.getProvider();
        hash.close();
        try {
            createCapiHash(provider);
        } catch (com.solrator.toolkit.exceptions.CapiException ce) {
            throw new SecurityException("Could not reset digest: " + ce.toString());
        }
    }


    /**
       Gets the value of the digest, resets the digest contents and
       returns the digest.
     */
    protected byte[] engineDigest() {
        SecurityEngine.assertCryptoOperationsAllowed();

        byte[] aoctParent = null;
        try{
            // The value is read before the reset, because the reset closes the hash and creates a
            // new one.
            aoctParent = hash.getHashValue();
        }
        catch(CapiException ex){
            throw new SecurityException("Failed to retrieve message digest: " + ex.toString());
        }
        engineReset();
        return aoctParent;
    }

    /**
       Updates the digest with the specified block.
       @param input the array of bytes to digest
       @param offset the offset to start from in the array
       @param length the number of bytes to use
     */
    protected void engineUpdate(byte[] input, int offset, int length) {
        SecurityEngine.assertCryptoOperationsAllowed();

        try {
            hash.update(input,offset,length);
        } catch (CapiException ex) {
            throw new SecurityException("Failed to update message digest: " +ex.toString());
        }
    }

    protected void engineUpdate(byte input) {
        SecurityEngine.assertCryptoOperationsAllowed();

        try {
            hash.update(new byte[]{ input},0,1);
        }
        catch (CapiException ex) {
            throw new SecurityException("Failed to update message digest: " +ex.toString());
        }
    }


    public void createCapiHash(CryptProvider provider) throws CapiException {
        // Only SHA1, MD5 and SSL3 SHA/MD5 are accepted. Any other algorithm throws before the hash
        // is replaced.
        if((algorithm != HashAlgorithms.CALG_SHA1) &&
           (algorithm != HashAlgorithms.CALG_MD5) &&
           (algorithm != HashAlgorithms.CALG_SSL3_SHAMD5)){
            throw new CapiException("This implementation only supports SHA1 and MD5 hashes with CAPI");
        } else{
            hash = CryptHash.getHashInstance(provider, algorithm);
        }
    }

    public void closeHash(){
        if(hash != null){
            hash.close();
        }
    }

    public final CryptHash getHash(){
        SecurityEngine.assertCryptoOperationsAllowed();

        return hash;
    }

    protected CapiDigest(String name, HashAlgorithms algorithm){
        super(name);
        this.algorithm = algorithm;
    }

}
