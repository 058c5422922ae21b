package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 * Reads a digital identity from a PKCS#11 token (and the APF file it names, if any):
 * User.login(new TokenReader(connection, slot), pin) logs the user in with the token's user PIN; the
 * token session stays open until the user logs out.
 */
public class TokenReader extends CredentialReader {

    private final TokenProfile source;

    public TokenReader(PKCS11LibraryConnection connection, long slot) {
        // There is one TokenProfile per reader, and getSource always returns this same instance.
        source = new TokenProfile(connection, slot);
    }

    CredentialSource getSource() {
        return source;
    }
}
