package com.solrator.toolkit.roaming.speke;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
   SPEKE private key.
 */
public class SPEKEPrivateKey implements PrivateKey {

    private SPEKEParameterSpec params;
    private BigInteger secretExponent;

    /**
       Returns a readable textual representation of this object.
    */
    public String toString() {
        String out = new String();
        // The string includes the secret exponent R in hex, so logging it discloses the key.
        out += "R: " + secretExponent.toString(16) + "\n";
        out += params.toString() + "\n";
        return out;
    }

    public String getFormat(){
        // The key has no encoding. Both the format and the encoding are null.
        return null;
    }

    public byte[] getEncoded(){
        return null;
    }

    /**
        Returns the name of this key.
    */
    public String getAlgorithm(){
        return "SPEKE";
    }

    /**
        Returns the parameters of this key.
    */
    public SPEKEParameterSpec getParams(){
        return params;
    }

    /**
        Returns the actual key value.
    */
    public java.math.BigInteger getR() {
        return secretExponent;
    }

    /**
        Creates a new SPEKE private key.

        @param r private value
        @param par parameters (seed and prime)

    */
    public SPEKEPrivateKey(BigInteger r, SPEKEParameterSpec par) {
        this.secretExponent = r;
        this.params = par;
    }

}
