package com.solrator.toolkit.roaming;

/**
 * A roaming operation failed: the Roaming Server could not be reached or refused the request, or a
 * message could not be encoded, decoded or decrypted.
 */
public class RoamingException extends Exception {

    public RoamingException(String message) {
        super(message);
    }

    /**
     * The cause is kept so callers can tell a failed decryption (BadPaddingException) from other
     * failures.
     */
    public RoamingException(String message, Throwable cause) {
        super(message, cause);
    }
}
