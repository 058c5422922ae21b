package com.solrator.toolkit.security.provider;

import java.security.KeyException;

/**
 * A software private key of a digital identity; it is handed out only inside a ConfinedKey.
 */
public class EntrustPrivateKey extends ProviderPrivateKey implements ConfinableKey {

   /**
    * With a null algorithm, the algorithm is read from the PKCS #8 encoding. The array is kept,
    * not copied.
    */
   protected EntrustPrivateKey(String algorithm, byte[] pkcs8) throws KeyException {
      super(algorithm, pkcs8);
   }

   public String getType() {
      return "EntrustPrivateKey";
   }
}
