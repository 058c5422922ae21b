package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * What reading a PKCS#12 file pairs up.
 */
final class InternalPKCS12Reader {

    /**
     * Not instantiable; the class only holds the nested type.
     */
    private InternalPKCS12Reader() {
    }

    /** A private key read from a PKCS#12 file and the certificate of its public key. */
    static final class KeyAndCertificate {
        /**
         * Package-private fields without accessors. Nothing here checks that the key matches the
         * certificate.
         */
        PrivateKey key;
        X509Certificate certificate;
    }
}
