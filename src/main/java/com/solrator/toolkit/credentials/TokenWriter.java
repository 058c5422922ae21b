package com.solrator.toolkit.credentials;

/**
 * Writes a user's digital identity to the PKCS#11 token it was read from or is created on, and to an
 * APF file beside it (in entrustPath, named after entrustUser) protected by a secret kept on the
 * token. User.changePassword changes the token's user PIN; key updates generate signing keys on the
 * token.
 */
public class TokenWriter extends CredentialWriter {

    private final TokenCredentialWriter encoder;

    /**
     * @param entrustPath the folder of the APF file; null: the one the token names
     * @param entrustUser the name of the APF file; null: the one the token names
     * @param macAlgorithm the protection of the APF file (for example "pbeWithSHA1AndCAST5-CBC"); null:
     *        the token's, else that one
     * @param hashCount the iteration count of the protection; 0: the token's, else 2
     */
    public TokenWriter(String entrustPath, String entrustUser, String macAlgorithm, int hashCount) {
        encoder = new TokenCredentialWriter(entrustPath, entrustUser, macAlgorithm,
            macAlgorithm == null ? 0 : EntrustProfileProtectionAlgorithms.getProtectionId(macAlgorithm), hashCount);
    }

    PrivateKeyEncoder getPrivateKeyEncoder() {
        return encoder;
    }
}
