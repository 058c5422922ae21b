package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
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
        // true marks recovery; CredentialCreator passes false to the same constructor.
        source = new LegacyCredential(new AuthorizationCode(referenceNumber, authorizationCode), true);
    }

    /**
     * Recovers the user onto the token in the slot, written by a TokenWriter that names its APF file: soPin
     * (null: the user PIN is set already) sets the user PIN to userPin (null: the login password).
     */
    public CredentialRecoverer(SecureStringBuffer referenceNumber, SecureStringBuffer authorizationCode,
            PKCS11LibraryConnection connection, long slot, SecureStringBuffer soPin, SecureStringBuffer userPin) {
        // The same true flag as above; connection, slot and PINs pass through to Pkcs11Identity as
        // given, null PINs included.
        source = new Pkcs11Identity(null, new AuthorizationCode(referenceNumber, authorizationCode), connection, slot,
            soPin, userPin, true);
    }

    /**
     * Package-private: only code in this package reaches the source.
     */
    CredentialSource getSource() {
        return source;
    }
}
