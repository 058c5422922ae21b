/*
 * Shared observable that reports transaction events. Callers get the single instance from
 * getInstance and call trigger with a type code, and each observer receives that code as an
 * Integer.
 */
package com.solrator.toolkit.xencrypt.core;

import java.util.Observable;

/**
 * Singleton observable that notifies its observers of transactions.
 */
public class XMLEncCounter extends Observable {
    private static XMLEncCounter instance = null;

    // TRANSACTION TYPES
    protected final static int SMIME_DECRYPTION = 15;
    protected final static int SMIME_ENCRYPTION = 14;
    protected final static int SMIME_VERIFICATION = 13;
    protected final static int SMIME_SIGNING = 12;
    protected final static int XML_DECRYPTION = 11;
    protected final static int XML_ENCRYPTION = 10;
    protected final static int XML_VERIFICATION = 9;
    protected final static int XML_SIGNING = 8;
    protected final static int UNKNOWN_TRANSACTION = 7;
    protected final static int SSL_SERVER_AUTHENTICATION = 6;
    protected final static int SSL_MUTUAL_AUTHENTICATION = 5;
    protected final static int PKCS7_DECRYPTION = 4;
    protected final static int PKCS7_ENCRYPTION = 3;
    protected final static int PKCS7_VERIFICATION = 2;
    protected final static int PKCS7_SIGNING = 1;
    protected final static int LOGIN = 0;



    /**
     * setChanged must come first, since Observable notifies only when the changed flag is set. For
     * example, Encryptor passes XML_ENCRYPTION, so observers receive Integer 10.
     */
    protected void trigger(int event) {
        super.setChanged();
        super.notifyObservers(new java.lang.Integer(event));
    }

    public static XMLEncCounter getInstance() {
        if (instance == null) {
            instance = new XMLEncCounter();
        }
        return instance;
    }

    /**
     * Code outside this package that is not a subclass can get an instance only through
     * getInstance.
     */
    protected XMLEncCounter() {
    }
}
