package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.ProviderType;

import java.security.PrivateKey;

/**
 * Names a private key in a CAPI key container without opening it: the signature classes open the
 * container named by the key provider information when they are initialised.
 */
public class CapiDummyPrivateKey implements PrivateKey {
    private CryptKeyProvInfo keyProvInfo;

    public CapiDummyPrivateKey(CryptKeyProvInfo keyProvInfo) {
        this.keyProvInfo = keyProvInfo;
    }

    public CryptKeyProvInfo getCryptKeyProvInfo() {
        return keyProvInfo;
    }

    public String getAlgorithm() {
        // Only a PROV_DSS provider type gives "DSA"; every other provider type is reported as
        // "RSA".
        return keyProvInfo.getProviderType() == ProviderType.PROV_DSS ? "DSA" : "RSA";
    }

    /**
     * null, like getEncoded: this object holds only the container's name, never key material.
     */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
