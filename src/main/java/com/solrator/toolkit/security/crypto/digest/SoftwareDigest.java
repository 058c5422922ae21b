/*
 * Adapts a BouncyCastle Digest to the JCA MessageDigest contract: updates and resets go straight
 * to the wrapped digest, finishing first checks the security engine, and clone gives the copy its
 * own digest state.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.MessageDigest;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.Memoable;

/**
 * A message digest computed in Java by a BouncyCastle digest.
 */
abstract class SoftwareDigest extends MessageDigest implements Cloneable {

    /**
     * Not final because clone replaces it in the copy.
     */
    private Digest digest;

    SoftwareDigest(String name, Digest digest) {
        super(name);
        this.digest = digest;
    }

    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    protected byte[] engineDigest() {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] out = new byte[digest.getDigestSize()];
        // doFinal also resets the BouncyCastle digest, so the next data starts a new hash.
        digest.doFinal(out, 0);
        return out;
    }

    protected void engineReset() {
        digest.reset();
    }

    protected int engineGetDigestLength() {
        return digest.getDigestSize();
    }

    public Object clone() throws CloneNotSupportedException {
        SoftwareDigest copy = (SoftwareDigest) super.clone();
        // super.clone is shallow, so without this both objects would share one running state; the
        // wrapped digest must implement Memoable or this cast throws ClassCastException.
        copy.digest = (Digest) ((Memoable) digest).copy();
        return copy;
    }
}
