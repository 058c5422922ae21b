package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;

import iaik.x509.X509Certificate;

/** A certificate of a digital identity in the MY store and the key container its key-provider-info names. */
final class CapiCertificateAndKeyInfo {

    private final X509Certificate certificate;
    private final CryptKeyProvInfo keyProvInfo;

    /**
     * Holds the certificate and the key-provider-info read from its MY store copy; neither is
     * checked for null here.
     */
    CapiCertificateAndKeyInfo(X509Certificate certificate, CryptKeyProvInfo keyProvInfo) {
        this.certificate = certificate;
        this.keyProvInfo = keyProvInfo;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    CryptKeyProvInfo getKeyProvInfo() {
        return keyProvInfo;
    }
}
