package com.solrator.toolkit.credentials;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a digital identity from a PKCS#12 file: its private keys, their certificates and the CA
 * certificates up to the root. User.login(new PKCS12Reader(in), password) logs the user in from it.
 */
public class PKCS12Reader extends CredentialReader {

    private final PKCS12CredentialReader source;

    public PKCS12Reader(InputStream in) throws IOException, PKCSParsingException {
        // Construction can already fail with IOException or PKCSParsingException, before any
        // login.
        source = new PKCS12CredentialReader(in);
    }

    /**
     * Returns the same source on every call.
     */
    CredentialSource getSource() {
        return source;
    }
}
