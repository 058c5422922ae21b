package com.solrator.toolkit.credentials;

import java.io.OutputStream;

/**
 * Writes a user's keys and certificates with the CA certificate chain to a PKCS#12 file, once, protected
 * with the user's password, where the client settings and the certificates permit the export.
 */
public class PKCS12Writer extends CredentialWriter {

    private final PKCS12CredentialWriter encoder;

    /**
     * @param mode 0 the signing key, 1 the decryption key, 2 both, 3 every key whose certificate permits
     *        the export
     * @param hashCount the iteration count of the password-based encryption and MAC
     */
    public PKCS12Writer(OutputStream out, int mode, int hashCount) {
        // mode and hashCount are passed on without checks. A higher hashCount makes writing the
        // file, and every later opening, slower.
        encoder = new PKCS12CredentialWriter(out, mode, hashCount);
    }

    /**
     * Returns the one encoder on every call, so all writes go through it.
     */
    PrivateKeyEncoder getPrivateKeyEncoder() {
        return encoder;
    }
}
