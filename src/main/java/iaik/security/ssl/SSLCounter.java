/*
 * Singleton observable that reports numbered events: trigger hands an integer code to each
 * registered observer, and getInstance creates the single instance on its first call and returns
 * it afterwards.
 */
package iaik.security.ssl;

import java.util.Observable;

public class SSLCounter extends Observable {

    private static SSLCounter instance = null;

    protected static final int SMIME_DECRYPTION = 15;
    protected static final int SMIME_ENCRYPTION = 14;
    protected static final int SMIME_VERIFICATION = 13;
    protected static final int SMIME_SIGNING = 12;
    protected static final int XML_DECRYPTION = 11;
    protected static final int XML_ENCRYPTION = 10;
    protected static final int XML_VERIFICATION = 9;
    protected static final int XML_SIGNING = 8;
    protected static final int UNKNOWN_TRANSACTION = 7;
    protected static final int SSL_SERVER_AUTHENTICATION = 6;
    protected static final int SSL_MUTUAL_AUTHENTICATION = 5;
    protected static final int PKCS7_DECRYPTION = 4;
    protected static final int PKCS7_ENCRYPTION = 3;
    protected static final int PKCS7_VERIFICATION = 2;
    protected static final int PKCS7_SIGNING = 1;
    protected static final int LOGIN = 0;

    protected void trigger(int name) {
        // Observable only notifies when its changed flag is set, and notifyObservers clears it
        // again, so each trigger call reaches the observers once.
        super.setChanged();
        super.notifyObservers(new Integer(name));
    }

    public static SSLCounter getInstance() {
        // Created lazily on the first request; later calls return the same object.
        if (instance == null) {
            instance = new SSLCounter();
        }
        return instance;
    }

    protected SSLCounter() {
    }

}
