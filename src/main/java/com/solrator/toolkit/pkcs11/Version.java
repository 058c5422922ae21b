package com.solrator.toolkit.pkcs11;

/**
 * The version of a PKCS#11 token or library.
 * 
 */
public class Version
{

   /**
    * Both parts default to zero, so a Version made with the no-argument constructor prints as
    * "0.0".
    */
   private int m_minor;
   private int m_major;

   public String toString()
   {
      // Joins the parts as major.minor; for example major 2 and minor 20 give "2.20".
      return m_major + "." + m_minor;
   }

   Version( int major, int minor )
   {
      m_major = major;
      m_minor = minor;
   }

   Version()
   {
   }

   /**
    * Returns the minor version number.
    * @return The minor version number.
    */
   public int getMinor()
   {
      return m_minor;
   }

   /**
    * Returns the major version number.
    * @return The major version number.
    */
   public int getMajor()
   {
      return m_major;
   }
}
