package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

/**
 * SHA-1 computed by CAPI ("SHA1CAPI" of the Entrust provider), so that a CAPI key can sign the hash.
 */
public final class Sha1Capi extends CapiDigest {

    public Sha1Capi() {
        // The name matches the "SHA1CAPI" service of the Entrust provider. CALG_SHA1 selects the
        // CAPI hash.
        super("SHA1CAPI", HashAlgorithms.CALG_SHA1);
    }
}
