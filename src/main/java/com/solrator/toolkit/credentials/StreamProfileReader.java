package com.solrator.toolkit.credentials;

import java.io.InputStream;

/**
 * Reads a digital identity from a profile (the password-protected INI file StreamProfileWriter writes):
 * User.login(new StreamProfileReader(in), password) logs the user in from it. The stream is read to its
 * end and left open.
 */
public class StreamProfileReader extends CredentialReader {

    private final StreamCredentialSource source;

    public StreamProfileReader(InputStream in) {
        source = new StreamCredentialSource(in);
    }

    /**
     * Package-private accessor; every call returns the one source built in the constructor, so the
     * stream is read through a single object.
     */
    CredentialSource getSource() {
        return source;
    }
}
