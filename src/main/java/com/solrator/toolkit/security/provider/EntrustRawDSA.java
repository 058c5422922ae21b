package com.solrator.toolkit.security.provider;

/**
 * DSA over a 20-byte digest that the caller supplies as the data (no hashing here).
 */
public class EntrustRawDSA extends EntrustDSA {

   public EntrustRawDSA() {
      // An empty key engine table maps no key class to a token or CAPI engine.
      super("RawDSA", "NONEwithDSA", new String[0][]);
   }
}
