package com.solrator.toolkit.security.provider;

import java.security.KeyException;
import java.security.cert.X509Certificate;

/**
 * A software private key read from or written to a credential store.
 */
public class CertifiedPrivateKey extends EntrustPrivateKey {

   /**
    * Indexed by type. Type 0 maps to null, which leaves the algorithm to the encoding.
    */
   private static final String[] ALGORITHMS = { null, "RSA", "DSA", "ECDSA" };

   /**
    * @param type 1 RSA, 2 DSA, 3 ECDSA, 0 as the encoding says
    * @param pkcs8 the PKCS #8 encoding, kept by the key (not copied)
    * @param signing whether the key may sign (not checked here)
    * @param keyAgreement whether the key may agree keys (not checked here)
    * @param certificate the key's certificate, or null (not kept here)
    * @throws KeyException if the encoding is not a private key of the type
    */
   public CertifiedPrivateKey(int type, byte[] pkcs8, boolean signing, boolean keyAgreement,
         X509Certificate certificate) throws KeyException {
      super(algorithm(type), pkcs8);
   }

   private static String algorithm(int type) throws KeyException {
      // A type below 0 or above 3 is refused before the superclass sees the encoding.
      if (type < 0 || type >= ALGORITHMS.length)
         throw new KeyException("Unknown private key type " + type);
      return ALGORITHMS[type];
   }
}
