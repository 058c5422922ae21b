/*
 * Wraps an EC private key parsed from PKCS#8 bytes by the private BouncyCastle provider, passing
 * its value, curve and encoding through while naming the algorithm "ECDSA" instead of "EC".
 */
package com.solrator.toolkit.security.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An elliptic-curve private key for ECDSA, named "ECDSA".
 */
public class ECDSAPrivateKey implements ECPrivateKey {

   private final ECPrivateKey key;

   public ECDSAPrivateKey(byte[] pkcs8) throws InvalidKeyException {
      try {
         // A bad encoding, or one that parses to a key of another type (the ClassCastException),
         // becomes an InvalidKeyException.
         key = (ECPrivateKey) KeyFactory.getInstance("EC", Entrust.bc()).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
      } catch (GeneralSecurityException | ClassCastException e) {
         throw new InvalidKeyException("Not a PKCS#8 EC private key: " + e.getMessage());
      }
   }

   public BigInteger getS() {
      return key.getS();
   }

   public ECParameterSpec getParams() {
      return key.getParams();
   }

   public String getAlgorithm() {
      return "ECDSA";
   }

   public String getFormat() {
      return "PKCS#8";
   }

   public byte[] getEncoded() {
      return key.getEncoded();
   }
}
