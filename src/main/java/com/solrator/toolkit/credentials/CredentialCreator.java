package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Creates a user at the Security Manager: User.login(new CredentialCreator(refNum, authCode), password)
 * gets new keys and certificates, writes them with the user's credential writer under the password and
 * logs the user in.
 */
public class CredentialCreator extends CredentialReader {

    private final LegacyCredential source;

    public CredentialCreator(SecureStringBuffer referenceNumber, SecureStringBuffer authorizationCode) {
        source = new LegacyCredential(new AuthorizationCode(referenceNumber, authorizationCode), false);
    }

    CredentialSource getSource() {
        return source;
    }
}
