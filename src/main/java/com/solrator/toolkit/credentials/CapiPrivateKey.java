package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.SignatureAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;

import java.security.PrivateKey;

/**
 * A private key held in a CAPI key container, used through its CryptKey. The key material never
 * leaves the container, so there is no encoding.
 */
public abstract class CapiPrivateKey implements PrivateKey {
    private CryptKey cryptKey;

    CapiPrivateKey(CryptKey cryptKey) {
        this.cryptKey = cryptKey;
    }

    /**
     * Wraps a CAPI key as a CapiDsaPrivateKey (CALG_DSS_SIGN) or a CapiRsaPrivateKey (any other
     * algorithm).
     */
    public static PrivateKey getInstance(CryptKey cryptKey) throws CapiException {
        // Only CALG_DSS_SIGN gives a DSA key; any other algorithm id becomes a CapiRsaPrivateKey
        // reporting "RSA".
        if (cryptKey.getAlgorithm() == SignatureAlgorithms.CALG_DSS_SIGN) {
            return new CapiDsaPrivateKey(cryptKey);
        }
        return new CapiRsaPrivateKey(cryptKey);
    }

    public CryptKey getCryptKey() {
        return cryptKey;
    }

    /**
     * A null format and encoding tell callers there is no PKCS#8 form to export.
     */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
