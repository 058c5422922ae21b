/*
 * Holds a software private key as its PKCS #8 bytes and parses them once in the constructor into a
 * JCA key for the provider's engines. If no algorithm is given, it is read from the
 * AlgorithmIdentifier OID in the encoding. destroyCriticalData zeroes only the stored encoding.
 */
package com.solrator.toolkit.security.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * A software private key of the toolkit, kept as its PKCS #8 encoding. The provider's engines work
 * with the JCA key parsed from it.
 */
public abstract class ProviderPrivateKey implements PrivateKey {

   private final String algorithm;
   private final byte[] encoded;
   private final java.security.PrivateKey key;

   /**
    * @param algorithm "RSA", "DSA" or "ECDSA"; null takes it from the encoding
    */
   protected ProviderPrivateKey(String algorithm, byte[] pkcs8) throws KeyException {
      // A null algorithm is taken from the OID, so an RSA encoding yields "RSA" without the caller
      // naming it.
      if (algorithm == null)
         algorithm = algorithmOf(pkcs8);
      this.algorithm = algorithm;
      this.encoded = pkcs8;
      try {
         // The name "ECDSA" has no standard KeyFactory, so EC keys are parsed by BouncyCastle's
         // "EC" factory; RSA and DSA use the default providers.
         KeyFactory factory = algorithm.equals("ECDSA") ? KeyFactory.getInstance("EC", Entrust.bc())
               : KeyFactory.getInstance(algorithm);
         this.key = factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
      } catch (GeneralSecurityException e) {
         // Also covers an encoding whose key does not match the named algorithm.
         throw new InvalidKeyException("Not a " + algorithm + " private key: " + e.getMessage(), e);
      }
   }

   private static String algorithmOf(byte[] pkcs8) throws InvalidKeyException {
      String oid;
      try {
         // BouncyCastle reports malformed ASN.1 as a runtime exception, which becomes a checked
         // InvalidKeyException here.
         oid = PrivateKeyInfo.getInstance(pkcs8).getPrivateKeyAlgorithm().getAlgorithm().getId();
      } catch (RuntimeException e) {
         throw new InvalidKeyException("Not a PKCS#8 private key: " + e.getMessage());
      }
      // rsaEncryption, id-dsa and id-ecPublicKey; any other OID is rejected.
      if (oid.equals("1.2.840.113549.1.1.1"))
         return "RSA";
      if (oid.equals("1.2.840.10040.4.1"))
         return "DSA";
      if (oid.equals("1.2.840.10045.2.1"))
         return "ECDSA";
      throw new InvalidKeyException("Unsupported private key algorithm " + oid);
   }

   /** The key for JCA engines. */
   java.security.PrivateKey getKey() {
      return key;
   }

   public String getAlgorithm() {
      return algorithm;
   }

   public String getFormat() {
      return "PKCS#8";
   }

   public byte[] getEncoded() {
      // A copy is returned, so callers cannot change the stored bytes; after destroyCriticalData
      // the copy is all zeros.
      return encoded.clone();
   }

   public void destroyCriticalData() {
      Arrays.fill(encoded, (byte) 0);
   }
}
