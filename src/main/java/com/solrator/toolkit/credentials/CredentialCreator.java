package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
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
        // false marks creation; CredentialRecoverer passes true to the same constructor.
        source = new LegacyCredential(new AuthorizationCode(referenceNumber, authorizationCode), false);
    }

    /**
     * Creates the user onto the token in the slot, written by a TokenWriter that names its APF file: soPin
     * (null: the user PIN is set already) sets the user PIN to userPin (null: the login password).
     */
    public CredentialCreator(SecureStringBuffer referenceNumber, SecureStringBuffer authorizationCode,
            PKCS11LibraryConnection connection, long slot, SecureStringBuffer soPin, SecureStringBuffer userPin) {
        // The same false flag as above; connection, slot and PINs pass through to Pkcs11Identity
        // as given, null PINs included.
        source = new Pkcs11Identity(null, new AuthorizationCode(referenceNumber, authorizationCode), connection, slot,
            soPin, userPin, false);
    }

    /**
     * Package-private: only code in this package reaches the source.
     */
    CredentialSource getSource() {
        return source;
    }
}
