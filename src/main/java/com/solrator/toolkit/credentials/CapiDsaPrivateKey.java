package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;

/**
 * A DSA private key in a CAPI key container; hashes to be signed are made on its provider.
 */
public class CapiDsaPrivateKey extends CapiPrivateKey {
    CapiDsaPrivateKey(CryptKey cryptKey) {
        super(cryptKey);
    }

    /**
     * Hashes to be signed must come from this provider, the one holding the key's container.
     */
    public CryptProvider getCryptProvider() {
        return getCryptKey().getCryptProvider();
    }

    public String getAlgorithm() {
        return "DSA";
    }
}
