package com.solrator.toolkit.security.crypto.digest;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * The MD5 message digest (16 bytes).
 */
public final class MD5 extends SoftwareDigest {

    public MD5() {
        // This name is what getAlgorithm returns. The BouncyCastle digest does all the hashing.
        super("MD5", new MD5Digest());
    }
}
