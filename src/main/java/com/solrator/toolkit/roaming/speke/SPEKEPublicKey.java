package com.solrator.toolkit.roaming.speke;

import java.math.BigInteger;
import java.security.PublicKey;

/**
   SPEKE public key.
 */
public class SPEKEPublicKey implements PublicKey {

    private SPEKEParameterSpec params;
    private BigInteger publicValue;

    /**
       Returns a readable textual representation of this object.
    */
    public String toString() {
        String out = new String();
        out += "Q: " + publicValue.toString(16) + "\n";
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
    public BigInteger getQ() {
        return publicValue;
    }

    /**
        Creates a new SPEKE public key.

        @param q public value
        @param par parameters (seed and prime)
     */
    public SPEKEPublicKey(BigInteger q, SPEKEParameterSpec par) {
        // q is not checked against the prime. SPEKEKeyAgreement checks only the parameters, not
        // the range of q.
        this.publicValue = q;
        this.params = par;
    }

}
