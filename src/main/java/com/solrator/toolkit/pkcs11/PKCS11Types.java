package com.solrator.toolkit.pkcs11;

/**
 * This class declares static constants that are necessary for
 * the methods of the com.solrator.toolkit.pkcs11 package.
 * 
 */
public abstract class PKCS11Types
{

   /**
    * Key type for RSA_ENCRYPTION
    */
   public static final int RSA_ENCRYPTION = 1;

   /**
    * Key type for DSA_ENCRYPTION
    */
   public static final int DSA_ENCRYPTION = 0x11;

   /**
    * Value indicates that the session to be created is a
    * "read-only" session.
    */
   public static final boolean READ_ONLY_SESSION = false;

   /**
    * Value indicates that the session to be created is a
    * "read-write" session.
    */
   public static final boolean READ_WRITE_SESSION = true;

   /**
    * Indicates the login or logout of a normal user.
    */
   public static final int USER_TYPE = 1;

   /**
    * Indicates the login or logout of a security officer.
    */
   public static final int SO_TYPE = 0;
}
