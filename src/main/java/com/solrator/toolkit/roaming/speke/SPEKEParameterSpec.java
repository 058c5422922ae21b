package com.solrator.toolkit.roaming.speke;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/*
   Encapsulating the SPEKE parameters.
 */

public class SPEKEParameterSpec implements Serializable, AlgorithmParameterSpec {


    private BigInteger seed;
    private BigInteger prime;

    /**
     * The default modulus P, read as an unsigned big-endian value. Its length also fixes
     * PRIME_LENGTH.
     */
    private static final byte DEFAULT_PRIME[] = {
        (byte)0xA9, (byte)0x5A, (byte)0xD2, (byte)0x21,
        (byte)0x69, (byte)0xAF, (byte)0x86, (byte)0xC7,
        (byte)0xF0, (byte)0x13, (byte)0x6B, (byte)0x2D,
        (byte)0x63, (byte)0xF3, (byte)0xFF, (byte)0xDC,
        (byte)0x38, (byte)0xC3, (byte)0x48, (byte)0x9B,
        (byte)0x44, (byte)0xFF, (byte)0x01, (byte)0x93,
        (byte)0x3F, (byte)0x94, (byte)0x53, (byte)0x3A,
        (byte)0xA6, (byte)0xFF, (byte)0x30, (byte)0x3F,
        (byte)0xC9, (byte)0xC1, (byte)0xD4, (byte)0xD2,
        (byte)0x44, (byte)0x8E, (byte)0xD2, (byte)0xBF,
        (byte)0xAE, (byte)0xC7, (byte)0xC9, (byte)0x67,
        (byte)0xF3, (byte)0x74, (byte)0xD0, (byte)0x71,
        (byte)0xE5, (byte)0x10, (byte)0x8F, (byte)0xBE,
        (byte)0xA6, (byte)0x9D, (byte)0xE7, (byte)0xE2,
        (byte)0x9A, (byte)0xB9, (byte)0x65, (byte)0x3D,
        (byte)0xBB, (byte)0x1B, (byte)0x27, (byte)0x53,
        (byte)0x99, (byte)0xB3, (byte)0xD1, (byte)0x95,
        (byte)0x86, (byte)0x20, (byte)0x03, (byte)0x4E, 
        (byte)0x3E, (byte)0x2F, (byte)0xF8, (byte)0xE1,
        (byte)0x09, (byte)0x0D, (byte)0xCC, (byte)0xD6,
        (byte)0x06, (byte)0xC4, (byte)0x47, (byte)0x14, 
        (byte)0x24, (byte)0xC3, (byte)0x90, (byte)0x05,
        (byte)0x67, (byte)0x88, (byte)0x1D, (byte)0xF5, 
        (byte)0x66, (byte)0x8B, (byte)0xDD, (byte)0x0C,
        (byte)0x33, (byte)0xD8, (byte)0xAE, (byte)0xFD,
        (byte)0x5F, (byte)0x0F, (byte)0x78, (byte)0xEE,
        (byte)0x8E, (byte)0x2F, (byte)0x04, (byte)0xC0,
        (byte)0x26, (byte)0xED, (byte)0x40, (byte)0x7A,
        (byte)0x82, (byte)0x11, (byte)0x83, (byte)0xDF,
        (byte)0x0C, (byte)0xA6, (byte)0x77, (byte)0x44,
        (byte)0x21, (byte)0xBA, (byte)0xE9, (byte)0x8C,
        (byte)0xAC, (byte)0xB1, (byte)0x1D, (byte)0xAF
    };

    /**
     * The length of the agreed secret in SPEKEKeyAgreement is always this size, even when a custom
     * prime is used.
     */
    static final int PRIME_LENGTH = DEFAULT_PRIME.length;  // byte size of P

    /**
        Returns a nice textual represenations of this SPEKE parameters.
     */
    public String toString() {
        // This throws a NullPointerException if the prime or seed is null.
        String out = new String();
        out += "p: " + prime.toString(16) + "\n";
        out += "s: " + seed.toString(16) + "\n";
        return out;
    }

    /**
        Returns the SPEKE parameter S.
     */
    public java.math.BigInteger getS(){
        return seed;
    }

    /**
        Returns the SPEKE parameter P.
     */
    public java.math.BigInteger getP() {
        return prime;
    }

    /**
        Creates a new SPEKE parameter with given prime (p) and seed (s).

        @param p prime P
        @param s seed S
    */
    public SPEKEParameterSpec(BigInteger p, BigInteger s) {
        // The values are stored without any check. Null or non-prime values show up only later,
        // when the values are used.
        prime = p;
        seed = s;
    }

    /**
        Creates a new SPEKE parameter with the fixed default prime P.

        @param s seed S
     */
    public SPEKEParameterSpec(BigInteger s) {
        // A new BigInteger is built from the shared array on every call, so DEFAULT_PRIME itself
        // is never exposed.
        prime = new BigInteger(1, DEFAULT_PRIME);
        seed = s;
    }

}
