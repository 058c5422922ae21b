package com.solrator.toolkit.pkcs11;

/**
 * Information about a mechanism that can be executed by a token.
 * 
 */
public class MechanismInfo
{

   /**
    *    Reserved for extensions to the flags.
    */
   public static final long CKF_EXTENSION = 0x80000000L;

   /**
    *    Indicates that the mechanism can be used to derive key values.
    */
   public static final long CKF_DERIVE = 0x00080000;

   /**
    *    Indicates that the mechanism can be used to unwrap an object.
    */
   public static final long CKF_UNWRAP = 0x00040000;

   /**
    *    Indicates that the mechanism can be used to wrap an object.
    */
   public static final long CKF_WRAP = 0x00020000;

   /**
    *    Indicates that the mechanism can be used to generate key pairs.
    */
   public static final long CKF_GENERATE_KEY_PAIR = 0x00010000;

   /**
    *    Indicates that the mechanism can be used to generate keys.
    */
   public static final long CKF_GENERATE = 0x00008000;

   /**
    *    Indicates that the mechanism can be used for signature verification where only signature(s) and no data is supplied to the verification function.
    */
   public static final long CKF_VERIFY_RECOVER = 0x00004000;

   /**
    *    Indicates that the mechanism can be used for signature verification.
    */
   public static final long CKF_VERIFY = 0x00002000;

   /**
    *    Indicates that the mechanism can be used to generate signatures from which the data can be recovered.
    */
   public static final long CKF_SIGN_RECOVER = 0x00001000;

   /**
    *    Indicates that the mechanism can be used to generate signatures.
    */
   public static final long CKF_SIGN = 0x00000800;

   /**
    *    Indicates that the mechanism can be used to generate message digests.
    */
   public static final long CKF_DIGEST = 0x00000400;

   /**
    *    Indicates that the mechanism can be used to decrypt data.
    */
   public static final long CKF_DECRYPT = 0x00000200;

   /**
    *    Indicates that the mechanism can be used to encrypt data.
    */
   public static final long CKF_ENCRYPT = 0x00000100;

   /**
    *    Indicates that the mechanism is performed by the token itself rather than by the software library.
    */
   public static final long CKF_HW = 0x00000001;

   /* ---------------------------------------------------------------------- */

   private long m_minKeySize;
   /**
    * The key sizes are stored exactly as received; this class neither checks nor converts their
    * unit or range.
    */
   private long m_maxKeySize;
   /**
    * Bit set built from the CKF_ constants above; only isFlagSet and the string output read it.
    */
   private long m_flags;

   /**
    * Only the first printed flag gets the label, because the buffer is empty only then; later
    * flags get blanks of the same width so the names line up in one column.
    */
   private void appendFlag( StringBuffer usage, String prefix, String prefixFiller, long flag, String flagStr )
   {
      if( isFlagSet( flag ) )
      {
         if( 0 == usage.length() )
         {
            usage.append( prefix + flagStr + "\n" );
         }
         else
         {
            usage.append( prefixFiller + flagStr + "\n" );
         }
      }
   }

   /**
    * Flags are listed from the lowest bit to the highest, not by their declaration order. If no
    * known flag is set, the result is an empty string with no "flags:" line at all.
    */
   private String flagsToString()
   {
      StringBuffer flagsStr = new StringBuffer();
      // The label and its filler must stay the same width as "minKeySize: " so every value starts
      // in the same column.
      String prefix = "flags:      ";
      String prefixFiller = "            ";

      appendFlag( flagsStr, prefix, prefixFiller, CKF_HW, "CKF_HW" );
      appendFlag( flagsStr, prefix, prefixFiller, CKF_ENCRYPT, "CKF_ENCRYPT" );
      appendFlag( flagsStr, prefix, prefixFiller, CKF_DECRYPT, "CKF_DECRYPT" );
      appendFlag( flagsStr, prefix, prefixFiller, CKF_DIGEST, "CKF_DIGEST" );
      appendFlag( flagsStr, prefix, prefixFiller, CKF_SIGN, "CKF_SIGN" );
      appendFlag( flagsStr, prefix, prefixFiller, CKF_SIGN_RECOVER, "CKF_SIGN_RECOVER" );
      appendFlag( flagsStr, prefix, prefixFiller, CKF_VERIFY, "CKF_VERIFY" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_VERIFY_RECOVER,
                  "CKF_VERIFY_RECOVER" );
      appendFlag( flagsStr, prefix, prefixFiller, CKF_GENERATE, "CKF_GENERATE" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_GENERATE_KEY_PAIR,
                  "CKF_GENERATE_KEY_PAIR" );
      appendFlag( flagsStr, prefix, prefixFiller, CKF_WRAP, "CKF_WRAP" );
      appendFlag( flagsStr, prefix, prefixFiller, CKF_UNWRAP, "CKF_UNWRAP" );
      appendFlag( flagsStr, prefix, prefixFiller, CKF_DERIVE, "CKF_DERIVE" );
      // CKF_EXTENSION is the sign bit of a 32-bit value; it is declared as a long literal so it
      // stays positive and the mask test works.
      appendFlag( flagsStr, prefix, prefixFiller, CKF_EXTENSION, "CKF_EXTENSION" );

      return flagsStr.toString();
   }

   /**
    * Returns a string representation of this object.
    * 
    * @param insertFlagDescriptions
    *           If true, then the flags will be decoded. Otherwise, the value of the flag will be
    *           printed.
    * @return A string representation of this object.
    */
   public String toString( boolean insertFlagDescriptions )
   {
      StringBuffer str = new StringBuffer();

      str.append( "minKeySize: " + m_minKeySize + "\n" );
      str.append( "maxKeySize: " + m_maxKeySize + "\n" );

      // With descriptions off, the raw decimal value is printed, so bits with no constant are
      // still visible.
      if( insertFlagDescriptions )
         str.append( flagsToString() );
      else
         str.append( "flags:      " + m_flags + "\n" );

      return str.toString();
   }

   /**
    * Returns a string representation of this object.
    * 
    * @return A string representation of this object.
    */
   public String toString()
   {
      // The plain toString always decodes the flags.
      return toString( true );
   }

   /**
    * Returns true if the flag is set.
    * 
    * @param flag
    *           The flag to test.
    * @return True if the flag is set.
    */
   public boolean isFlagSet( long flag )
   {
      // All bits of the argument must be set, not just one. A mask with several flags only matches
      // when every one is present, and a zero mask always returns true.
      if( (m_flags & flag) == flag )
         return true;
      else
         return false;
   }

   /**
    * Returns the flags of this object.
    * 
    * @return The flags of this object.
    */
   public long getFlags()
   {
      return m_flags;
   }

   /**
    * Returns the maximum size of a key for this mechanism.
    * 
    * @return The maximum size of a key for this mechanism.
    */
   public long getMaxKeySize()
   {
      return m_maxKeySize;
   }

   /**
    * Returns the minimum size of a key for this mechanism.
    * 
    * @return The minimum size of a key for this mechanism.
    */
   public long getMinKeySize()
   {
      return m_minKeySize;
   }

   /**
    * Package-private: instances are only filled in from inside this package, such as by the JNI
    * layer.
    */
   MechanismInfo()
   {
   }

}
