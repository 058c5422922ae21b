package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Recovers a user at the Security Manager: User.login(new CredentialRecoverer(refNum, authCode), password)
 * gets a new signing key and the archived encryption keys, writes them with the user's credential writer
 * under the password and logs the user in.
 */
public class CredentialRecoverer extends CredentialReader {

    private final LegacyCredential source;

    public CredentialRecoverer(SecureStringBuffer referenceNumber, SecureStringBuffer authorizationCode) {
        source = new LegacyCredential(new AuthorizationCode(referenceNumber, authorizationCode), true);
    }

    CredentialSource getSource() {
        return source;
    }
}
