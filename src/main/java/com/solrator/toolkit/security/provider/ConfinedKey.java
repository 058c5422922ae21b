package com.solrator.toolkit.security.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

/**
 * A private key that the toolkit's engines can use but that never gives out its encoding. Of an RSA
 * key it gives the modulus (public, as in its certificate), by which TLS (JSSE) tells the key's size.
 */
public final class ConfinedKey implements java.security.PrivateKey, RSAKey {

   private final ConfinableKey key;

   public ConfinedKey(ConfinableKey key) {
      this.key = key;
   }

   /** The confined key, for the provider's engines. */
   ConfinableKey getKey() {
      // Package-private, so the confined key is reachable only from this package.
      return key;
   }

   public String getAlgorithm() {
      return key.getAlgorithm();
   }

   public String getFormat() {
      // Null format and null encoding mean the key material never leaves through this object.
      return null;
   }

   public byte[] getEncoded() {
      return null;
   }

   /** The modulus of an RSA key; null for a key of another algorithm. */
   public BigInteger getModulus() {
      // Resolved through the confined key on every call and never stored here.
      java.security.Key jcaKey = Entrust.toJcaKey(this);
      return jcaKey instanceof RSAKey ? ((RSAKey) jcaKey).getModulus() : null;
   }
}
