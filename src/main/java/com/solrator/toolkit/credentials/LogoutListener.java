package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 * Ends the token session a digital identity read from a PKCS#11 token keeps open, when its user logs
 * out: the session is logged out (if it was logged in) and closed.
 */
public class LogoutListener {

    private final PKCS11LibraryConnection connection;
    private final long session;
    private final boolean loggedIn;

    /** @param slot the token's slot (the session identifies it) */
    LogoutListener(PKCS11LibraryConnection connection, long slot, long session, boolean loggedIn) {
        this.connection = connection;
        this.session = session;
        this.loggedIn = loggedIn;
    }

    /** Called by User.logout; failures of the token are ignored, the user is logged out anyway. */
    public void userLoggedOut() {
        // An exception from either call is swallowed. If logout throws, closeSession is not
        // attempted.
        try {
            JNIPKCS11 jni = connection.getJNIPKCS11();
            // Logout runs only for a logged-in session; closeSession runs in both cases.
            if (loggedIn)
                jni.logout(session);
            jni.closeSession(session);
        } catch (Exception e) {
            // the token or its session is gone already
        }
    }
}
