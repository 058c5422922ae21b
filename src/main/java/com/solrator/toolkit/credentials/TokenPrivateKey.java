package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 * A private key that stays on a PKCS#11 token: only the connection, the slot and the object handle
 * are kept (the session it was found through is not: the token providers RSAPKCS11 and
 * EntrustRawDSAPKCS11 use it through a temporary session on the slot), and the key has no encoding.
 */
public abstract class TokenPrivateKey implements com.solrator.toolkit.security.provider.PrivateKey
{
   private final PKCS11LibraryConnection m_connection;
   private final long m_objectHandle;
   private final long m_slotID;

   /**
    * sessionHandle is not stored. Later use goes through the connection and slot kept here.
    */
   protected TokenPrivateKey( PKCS11LibraryConnection connection, long sessionHandle, long objectHandle, long slotID )
   {
      m_connection = connection;
      m_objectHandle = objectHandle;
      m_slotID = slotID;
   }

   public PKCS11LibraryConnection getPKCS11LibraryConnection()
   {
      return m_connection;
   }

   public long getObjectHandle()
   {
      return m_objectHandle;
   }

   public long getSlotID()
   {
      return m_slotID;
   }

   public String getType()
   {
      // Every token key has the same type; getAlgorithm tells RSA from DSA.
      return "TokenPrivateKey";
   }

   /** The key material never leaves the token. */
   public String getFormat()
   {
      return null;
   }

   /**
    * Returns null, like getFormat, because there is no encoding to export.
    */
   public byte[] getEncoded()
   {
      return null;
   }

   /** Nothing secret is held in memory. */
   public void destroyCriticalData()
   {
   }
}
