package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/** A DSA private key object on a PKCS#11 token. */
public class TokenDSAPrivateKey extends TokenPrivateKey
{
   /**
    * The session handle goes to TokenPrivateKey, which does not keep it.
    */
   public TokenDSAPrivateKey( PKCS11LibraryConnection connection, long sessionHandle, long objectHandle, long slotID )
   {
      super( connection, sessionHandle, objectHandle, slotID );
   }

   public String getAlgorithm()
   {
      return "DSA";
   }
}
