package com.solrator.toolkit.credentials;

/**
 * What is deleted from a token before a digital identity is created or recovered on it without
 * initialising the token: the objects of a digital identity (ENTRUST_OBJECTS, the default) or every
 * object (ALL_OBJECTS).
 */
final class TokenDeletionMechanism {

    static final TokenDeletionMechanism ENTRUST_OBJECTS = new TokenDeletionMechanism();
    static final TokenDeletionMechanism ALL_OBJECTS = new TokenDeletionMechanism();

    /**
     * The constructor is private, so the two constants are the only instances and matches can
     * compare identity.
     */
    private TokenDeletionMechanism() {
    }

    boolean matches(TokenDeletionMechanism mechanism) {
        // matches(null) returns false.
        return this == mechanism;
    }
}
