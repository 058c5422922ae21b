/*
 * Holds the PKCS#11 library information: the Cryptoki and library versions, the manufacturer ID,
 * the library description and the flags. The package-private constructor leaves the strings null
 * and both versions at their defaults. The native layer fills the fields through the private
 * setters and m_flags. Those setters cut each text field to 32 characters and trim blank padding.
 * toString prints every field on its own line.
 */
package com.solrator.toolkit.pkcs11;

/**
 * General information about the PKCS#11 library. The native layer fills it in through the private
 * setters and m_flags.
 * 
 */
public class Info
{

   /**
    * These are the widths of the blank-padded text fields of the standard CK_INFO structure.
    */
   private static final int MANUFACTURERID_LEN = 32;
   private static final int LIBRARYDESCRIPTION_LEN = 32;

   /* ---------------------------------------------------------------------- */

   private Version m_cryptokiVersion = new Version();
   private Version m_libraryVersion = new Version();
   private String m_manufacturerID;
   private String m_libraryDescription;
   private long m_flags;

   private void setCryptokiVersion( int major, int minor )
   {
      m_cryptokiVersion = new Version( major, minor );
   }

   private void setLibraryVersion( int major, int minor )
   {
      m_libraryVersion = new Version( major, minor );
   }

   private void setManufacturerID( String manufacturerID )
   {
      // A longer string is cut first and then trimmed. For example, 40 characters keep their first
      // 32, and trailing blanks go after that.
      if( MANUFACTURERID_LEN < manufacturerID.length() )
         manufacturerID = manufacturerID.substring( 0, MANUFACTURERID_LEN );

      m_manufacturerID = manufacturerID.trim();
   }

   private void setLibraryDescription( String libraryDescription )
   {
      if( LIBRARYDESCRIPTION_LEN < libraryDescription.length() )
         libraryDescription = libraryDescription.substring( 0, LIBRARYDESCRIPTION_LEN );

      m_libraryDescription = libraryDescription.trim();
   }

   /**
    * Returns a string representation of this object.
    * 
    * @return A string representation of this object.
    */
   public String toString()
   {
      StringBuffer str = new StringBuffer();

      str.append( "cryptokiVersion:    " + m_cryptokiVersion + "\n" );
      str.append( "manufacturerID:     " + m_manufacturerID + "\n" );
      // The flags are printed as a plain decimal long and are not decoded into names.
      str.append( "flags:              " + m_flags + "\n" );
      str.append( "libraryDescription: " + m_libraryDescription + "\n" );
      str.append( "libraryVersion:     " + m_libraryVersion );

      return str.toString();
   }

   /**
    * Package-private, so only code in this package, such as the native bridge, creates instances.
    */
   Info()
   {
   }

}
