package com.solrator.toolkit.capi;

/**
 * Data Encryption Algorithms
 */
public final class DataEncryptionAlgorithms extends KeyAlgorithms {
    /**
     * DES algorithm flag
     */
    public static final DataEncryptionAlgorithms CALG_DES;
    /**
     * Triple DES algorithm flag
     */
    public static final DataEncryptionAlgorithms CALG_3DES;
    /**
     * Triple DES two key algorithm
     */
    public static final DataEncryptionAlgorithms CALG_3DES_112;
    /**
     * DESX algorithm
     */
    public static final DataEncryptionAlgorithms CALG_DESX;
    /**
     * RC2 algorithm
     */
    public static final DataEncryptionAlgorithms CALG_RC2;
    /**
     * RC4 algorithm
     */
    public static final DataEncryptionAlgorithms CALG_RC4;
    /**
     * RC5 algorithm
     */
    public static final DataEncryptionAlgorithms CALG_RC5;
    /**
     * Seal algorithm
     */
    public static final DataEncryptionAlgorithms CALG_SEAL;
    /**
     * Skipjack algorithm
     */
    public static final DataEncryptionAlgorithms CALG_SKIPJACK;
    /**
     * TEK algorithm
     */
    public static final DataEncryptionAlgorithms CALG_TEK;
    /**
     * Cylink MEK algorithm
     */
    public static final DataEncryptionAlgorithms CALG_CYLINK_MEK;
    /**
     * AES-128 algorithm
     */
    public static final DataEncryptionAlgorithms CALG_AES_128;
    /**
     * AES-192 algorithm
     */
    public static final DataEncryptionAlgorithms CALG_AES_192;
    /**
     * AES-256 algorithm
     */
    public static final DataEncryptionAlgorithms CALG_AES_256;
    /**
     * AES algorithm
     */
    public static final DataEncryptionAlgorithms CALG_AES;

    static {
        // Values are native CAPI algorithm ids; the 0x66xx group is block ciphers and the 0x68xx
        // group (RC4, SEAL) is stream ciphers.
        CALG_DES = new DataEncryptionAlgorithms(0x6601);
        // CALG_3DES_112 (0x6609) is numbered apart from CALG_3DES (0x6603), so order here does not
        // follow the ids.
        CALG_3DES_112 = new DataEncryptionAlgorithms(0x6609);
        CALG_3DES = new DataEncryptionAlgorithms(0x6603);
        CALG_DESX = new DataEncryptionAlgorithms(0x6604);
        CALG_RC2 = new DataEncryptionAlgorithms(0x6602);
        CALG_RC4 = new DataEncryptionAlgorithms(0x6801);
        CALG_RC5 = new DataEncryptionAlgorithms(0x660d);
        CALG_SEAL = new DataEncryptionAlgorithms(0x6802);
        CALG_SKIPJACK = new DataEncryptionAlgorithms(0x660a);
        CALG_TEK = new DataEncryptionAlgorithms(0x660b);
        CALG_CYLINK_MEK = new DataEncryptionAlgorithms(0x660c);
        // Each AES key size has its own id, and CALG_AES (0x6611) is a separate constant that does
        // not compare equal to any of them.
        CALG_AES_128 = new DataEncryptionAlgorithms(0x660e);
        CALG_AES_192 = new DataEncryptionAlgorithms(0x660f);
        CALG_AES_256 = new DataEncryptionAlgorithms(0x6610);
        CALG_AES = new DataEncryptionAlgorithms(0x6611);
    }

    /**
     * Constructor for a Key Algorithm
     * @param v the value as an integer of the algorithm
     */
    DataEncryptionAlgorithms(int v) {
        super(v);
    }
}
