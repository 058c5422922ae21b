package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;

/**
 * An RSA private key in a CAPI key container.
 */
public class CapiRsaPrivateKey extends CapiPrivateKey {
    CapiRsaPrivateKey(CryptKey cryptKey) {
        super(cryptKey);
    }

    /**
     * Fixed name: every CAPI key that is not CALG_DSS_SIGN is wrapped as this class.
     */
    public String getAlgorithm() {
        return "RSA";
    }
}
