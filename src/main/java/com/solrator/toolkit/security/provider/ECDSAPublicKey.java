/*
 * Wraps an EC public key parsed from X.509 SubjectPublicKeyInfo bytes by the private BouncyCastle
 * provider, passing its point, curve and encoding through under the algorithm name "ECDSA" instead
 * of "EC".
 */
package com.solrator.toolkit.security.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.X509EncodedKeySpec;

/**
 * An elliptic-curve public key for ECDSA, named "ECDSA".
 */
public class ECDSAPublicKey implements ECPublicKey {

   private final ECPublicKey key;

   public ECDSAPublicKey(byte[] x509) throws InvalidKeyException {
      try {
         // Parse failures and keys of another type both become InvalidKeyException.
         key = (ECPublicKey) KeyFactory.getInstance("EC", Entrust.bc()).generatePublic(new X509EncodedKeySpec(x509));
      } catch (GeneralSecurityException | ClassCastException e) {
         throw new InvalidKeyException("Not an X.509 EC public key: " + e.getMessage());
      }
   }

   /** The curve of this key, to generate further keys on. */
   public ECParameters getECParameters() {
      // Builds a new ECParameters from the key's curve, generator, order and cofactor on each
      // call.
      return new ECParameters(key.getParams());
   }

   public ECPoint getW() {
      return key.getW();
   }

   public ECParameterSpec getParams() {
      return key.getParams();
   }

   public String getAlgorithm() {
      return "ECDSA";
   }

   public String getFormat() {
      return "X.509";
   }

   public byte[] getEncoded() {
      return key.getEncoded();
   }
}
