package com.solrator.toolkit.security.crypto.digest;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * The SHA-1 message digest (20 bytes).
 */
public final class SHA1 extends SoftwareDigest {

    public SHA1() {
        // "SHA-1" matches the primary name of this digest's service in the Entrust provider.
        super("SHA-1", new SHA1Digest());
    }
}
