package com.solrator.toolkit.pkcs11;

/**
 * Obtains information about a particular token in the system.
 * 
 */
public class TokenInfo
{

   /**
    *   The SO must change the SO PIN to a user-specifiable value before the token may be used for SO functions.
    */
   public static final long CKF_SO_PIN_TO_BE_CHANGED = 0x00800000;

   /**
    *   The SO PIN has been entered incorrectly the maximum number of times.
    */
   public static final long CKF_SO_PIN_LOCKED = 0x00400000;

   /**
    *   This flag is true if supplying an incorrect SO PIN will cause the SO PIN to be locked immediately.
    */
   public static final long CKF_SO_PIN_FINAL_TRY = 0x00200000;

   /**
    *   This flag is true if supplying an incorrect SO PIN one more time will cause it to become locked.
    */
   public static final long CKF_SO_PIN_COUNT_LOW = 0x00100000;

   /**
    *   The normal user must change his or her PIN.
    */
   public static final long CKF_USER_PIN_TO_BE_CHANGED = 0x00080000;

   /**
    *   The normal user PIN has been entered incorrectly the maximum number of times.
    */
   public static final long CKF_USER_PIN_LOCKED = 0x00040000;

   /**
    *   This flag is true if supplying an incorrect user PIN will cause it to become locked.
    */
   public static final long CKF_USER_PIN_FINAL_TRY = 0x00020000;

   /**
    *   This field is true if supplying an incorrect user PIN one more time will cause it to become locked.
    */
   public static final long CKF_USER_PIN_COUNT_LOW = 0x00010000;

   /**
    *   This token supports secondary authentication for private key objects.
    */
   public static final long CKF_SECONDARY_AUTHENTICATION = 0x00000800;

   /**
    *   This flag is true if the token has been initialized using C_InitToken or an equivalent mechanism outside the scope of PKCS #11.
    */
   public static final long CKF_TOKEN_INITIALIZED = 0x00000400;

   /**
    *   This token supports simultaneous dual cryptographic operations in a session
    */
   public static final long CKF_DUAL_CRYPTO_OPERATIONS = 0x00000200;

   /**
    *   This token has a "protected authentication path", whereby a user can log into the token without passing a PIN through the Cryptoki library.
    */
   public static final long CKF_PROTECTED_AUTHENTICATION_PATH = 0x00000100;

   /**
    *   This token has its own hardware clock.
    */
   public static final long CKF_CLOCK_ON_TOKEN = 0x00000040;

   /**
    *   No special requirements must be met for this token in order to successfully initialize it.
    */
   public static final long CKF_RESTORE_KEY_NOT_NEEDED = 0x00000020;

   /**
    *   The normal user's PIN has been initialized.
    */
   public static final long CKF_USER_PIN_INITIALIZED = 0x00000008;

   /**
    *   This flag is true if a successful login needs to be done for cryptographic operations to be performed. If a token has a protected authentication path, a user might be able to access some subset of the cryptographic operations without being logged in. Additionally, if those cryptographic operations require the user to enter PIN into the external PIN pad, the fact that the user is entering a PIN number while the token is counting this as a "log in" may not be intuitive. PKCS #11 makes no additional attempt to address this issue.
    */
   public static final long CKF_LOGIN_REQUIRED = 0x00000004;

   /**
    *   This field is true if the token is write protected.
    */
   public static final long CKF_WRITE_PROTECTED = 0x00000002;

   /**
    *   Set if the token has a random number generator.
    */
   public static final long CKF_RNG = 0x00000001;

   /**
    * Fixed field widths. Longer input is cut to this size and then trimmed, so each stored string
    * is at most this long.
    */
   private static final int UTCTIME_LEN = 16;
   private static final int SERIALNUMBER_LEN = 16;
   private static final int MODEL_LEN = 16;
   private static final int MANUFACTURERID_LEN = 32;
   private static final int LABEL_LEN = 32;

   /* ---------------------------------------------------------------------- */

   private long m_freePrivateMemory;
   private long m_totalPrivateMemory;
   private long m_freePublicMemory;
   private long m_totalPublicMemory;
   private long m_minPinLen;
   private long m_maxPinLen;
   private long m_rwSessionCount;
   private long m_maxRwSessionCount;
   private long m_sessionCount;
   private long m_maxSessionCount;
   /**
    * Bit set tested by isFlagSet and the helper methods below; bits with no constant appear only
    * in the raw output.
    */
   private long m_flags;

   private String m_serialNumber;
   private String m_model;
   private String m_manufacturerID;
   private String m_label;
   private String m_utcTime;
   private Version m_firmwareVersion;
   /**
    * Both versions start at a default, so the getters never return the text of a null.
    */
   private Version m_hardwareVersion = new Version();

   /**
    * These private setters have no callers here; they exist for the code that fills in the object
    * from outside Java.
    */
   private void setFirmwareVersion( int major, int minor )
   {
      m_firmwareVersion = new Version( major, minor );
   }

   private void setHardwareVersion( int major, int minor )
   {
      m_hardwareVersion = new Version( major, minor );
   }

   /**
    * Null input throws NullPointerException. The text is cut to sixteen characters first and then
    * trimmed, so trailing blank padding is removed.
    */
   private void setUTCTime( String utcTime )
   {
      if( UTCTIME_LEN < utcTime.length() )
         utcTime = utcTime.substring( 0, UTCTIME_LEN );

      m_utcTime = utcTime.trim();
   }

   private void setSerialNumber( String serialNumber )
   {
      if( SERIALNUMBER_LEN < serialNumber.length() )
         serialNumber = serialNumber.substring(
                                                0,
                                                SERIALNUMBER_LEN );

      m_serialNumber = serialNumber.trim();
   }

   private void setModel( String model )
   {
      if( MODEL_LEN < model.length() )
         model = model.substring( 0, MODEL_LEN );

      m_model = model.trim();
   }

   private void setManufacturerID( String manufacturerID )
   {
      // Cut to 32 characters before trimming, so a value padded with blanks past the limit still
      // keeps its meaningful text.
      if( MANUFACTURERID_LEN < manufacturerID.length() )
         manufacturerID = manufacturerID.substring(
                                                    0,
                                                    MANUFACTURERID_LEN );

      m_manufacturerID = manufacturerID.trim();
   }

   private void setLabel( String label )
   {
      if( LABEL_LEN < label.length() )
         label = label.substring( 0, LABEL_LEN );

      m_label = label.trim();
   }

   /**
    * Only the first printed flag gets the label; the rest get blanks of the same width so the
    * names form one column.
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
    * Flags are listed from the lowest bit to the highest. If none is set, the output has no flags
    * line at all.
    */
   private String flagsToString()
   {
      StringBuffer flagsStr = new StringBuffer();
      // Both are twenty characters wide, the same as the other labels in toString, so the values
      // line up.
      String prefix = "flags:              ";
      String prefixFiller = "                    ";

      // Listed in ascending bit order; keep new flags in order by value so the output stays
      // sorted.
      appendFlag( flagsStr, prefix, prefixFiller, CKF_RNG, "CKF_RNG" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_WRITE_PROTECTED,
                  "CKF_WRITE_PROTECTED" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_LOGIN_REQUIRED,
                  "CKF_LOGIN_REQUIRED" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_USER_PIN_INITIALIZED,
                  "CKF_USER_PIN_INITIALIZED" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_RESTORE_KEY_NOT_NEEDED,
                  "CKF_RESTORE_KEY_NOT_NEEDED" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_CLOCK_ON_TOKEN,
                  "CKF_CLOCK_ON_TOKEN" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_PROTECTED_AUTHENTICATION_PATH,
                  "CKF_PROTECTED_AUTHENTICATION_PATH" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_DUAL_CRYPTO_OPERATIONS,
                  "CKF_DUAL_CRYPTO_OPERATIONS" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_TOKEN_INITIALIZED,
                  "CKF_TOKEN_INITIALIZED" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_SECONDARY_AUTHENTICATION,
                  "CKF_SECONDARY_AUTHENTICATION" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_USER_PIN_COUNT_LOW,
                  "CKF_USER_PIN_COUNT_LOW" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_USER_PIN_FINAL_TRY,
                  "CKF_USER_PIN_FINAL_TRY" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_USER_PIN_LOCKED,
                  "CKF_USER_PIN_LOCKED" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_USER_PIN_TO_BE_CHANGED,
                  "CKF_USER_PIN_TO_BE_CHANGED" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_SO_PIN_COUNT_LOW,
                  "CKF_SO_PIN_COUNT_LOW" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_SO_PIN_FINAL_TRY,
                  "CKF_SO_PIN_FINAL_TRY" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_SO_PIN_LOCKED,
                  "CKF_SO_PIN_LOCKED" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_SO_PIN_TO_BE_CHANGED,
                  "CKF_SO_PIN_TO_BE_CHANGED" );

      return flagsStr.toString();
   }

   /**
    * Returns true if the {@link #CKF_DUAL_CRYPTO_OPERATIONS} flag is set.
    * 
    * @return True if the {@link #CKF_DUAL_CRYPTO_OPERATIONS} flag is set.
    */
   public boolean dualCryptoOperationsSupported()
   {
      // Each helper tests exactly one bit by way of isFlagSet.
      return isFlagSet( TokenInfo.CKF_DUAL_CRYPTO_OPERATIONS );
   }

   /**
    * Returns true if the {@link #CKF_PROTECTED_AUTHENTICATION_PATH} flag is set.
    * 
    * @return True if the {@link #CKF_PROTECTED_AUTHENTICATION_PATH} flag is set.
    */
   public boolean hasProtAuthPath()
   {
      return isFlagSet( TokenInfo.CKF_PROTECTED_AUTHENTICATION_PATH );
   }

   /**
    * Returns true if the {@link #CKF_CLOCK_ON_TOKEN} flag is set.
    * 
    * @return True if the {@link #CKF_CLOCK_ON_TOKEN} flag is set.
    */
   public boolean isClockOnToken()
   {
      return isFlagSet( TokenInfo.CKF_CLOCK_ON_TOKEN );
   }

   /**
    * Returns true if the {@link #CKF_RESTORE_KEY_NOT_NEEDED} flag is set.
    * 
    * @return True if the {@link #CKF_RESTORE_KEY_NOT_NEEDED} flag is set.
    */
   public boolean isRestoreKeyNotNeeded()
   {
      return isFlagSet( TokenInfo.CKF_RESTORE_KEY_NOT_NEEDED );
   }

   /**
    * Returns true if the {@link #CKF_USER_PIN_INITIALIZED} flag is set.
    * 
    * @return True if the {@link #CKF_USER_PIN_INITIALIZED} flag is set.
    */
   public boolean isUserPINInitialized()
   {
      return isFlagSet( TokenInfo.CKF_USER_PIN_INITIALIZED );
   }

   /**
    * Returns true if the {@link #CKF_LOGIN_REQUIRED} flag is set.
    * 
    * @return True if the {@link #CKF_LOGIN_REQUIRED} flag is set.
    */
   public boolean isLoginRequired()
   {
      return isFlagSet( TokenInfo.CKF_LOGIN_REQUIRED );
   }

   /**
    * Returns true if the {@link #CKF_WRITE_PROTECTED} flag is set.
    * 
    * @return True if the {@link #CKF_WRITE_PROTECTED} flag is set.
    */
   public boolean isWriteProtected()
   {
      return isFlagSet( TokenInfo.CKF_WRITE_PROTECTED );
   }

   /**
    * Returns true if the {@link #CKF_RNG} flag is set.
    * 
    * @return True if the {@link #CKF_RNG} flag is set.
    */
   public boolean isRNGSupported()
   {
      return isFlagSet( TokenInfo.CKF_RNG );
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
      // A field the native side never set would print as "null".
      str.append( "label:              " + m_label + "\n" );
      str.append( "manufacturerID:     " + m_manufacturerID + "\n" );
      str.append( "model:              " + m_model + "\n" );
      str.append( "serialNumber:       " + m_serialNumber + "\n" );

      if( insertFlagDescriptions )
         str.append( flagsToString() );
      else
         str.append( "flags:              " + m_flags + "\n" );

      str.append( "maxSessionCount:    " + m_maxSessionCount + "\n" );
      str.append( "sessionCount:       " + m_sessionCount + "\n" );
      str.append( "maxRwSessionCount:  " + m_maxRwSessionCount + "\n" );
      str.append( "rwSessionCount:     " + m_rwSessionCount + "\n" );
      str.append( "maxPinLen:          " + m_maxPinLen + "\n" );
      str.append( "minPinLen:          " + m_minPinLen + "\n" );
      str.append( "totalPublicMemory:  " + m_totalPublicMemory + "\n" );
      str.append( "freePublicMemory:   " + m_freePublicMemory + "\n" );
      str.append( "totalPrivateMemory: " + m_totalPrivateMemory + "\n" );
      str.append( "freePrivateMemory:  " + m_freePrivateMemory + "\n" );
      str.append( "hardwareVersion:    " + m_hardwareVersion + "\n" );
      str.append( "firmwareVersion:    " + m_firmwareVersion + "\n" );
      // The last line has no trailing newline.
      str.append( "utcTime:            " + m_utcTime );

      return str.toString();
   }

   /**
    * Returns a string representation of this object.
    * 
    * @return A string representation of this object.
    */
   public String toString()
   {
      return toString( true );
   }

   /**
    * Returns the UTC time.
    * 
    * @return The utcTime
    */
   public String getUtcTime()
   {
      return m_utcTime;
   }

   /**
    * Returns the firmware version number of this token.
    * 
    * @return The firmware version number of this token.
    */
   public String getFirmwareVersion()
   {
      // Never null, because the constructor assigns a default Version.
      return m_firmwareVersion.toString();
   }

   /**
    * Returns the hardware version number of the token.
    * 
    * @return The hardware version number of the token.
    */
   public String getHardwareVersion()
   {
      return m_hardwareVersion.toString();
   }

   /**
    * Returns the total amount of free memory for storing private objects
    * available on the token (in bytes).
    * 
    * @return The total amount of free memory for storing private objects
    *         available on the token (in bytes).
    */
   public long getFreePrivateMemory()
   {
      return m_freePrivateMemory;
   }

   /**
    * Returns the total amount of memory for storing private objects
    * available on the token (in bytes).
    * 
    * @return The total amount of memory for storing private objects
    *         available on the token (in bytes).
    */
   public long getTotalPrivateMemory()
   {
      return m_totalPrivateMemory;
   }

   /**
    * Returns the total amount of free memory for storing public objects
    * available on the token (in bytes).
    * 
    * @return The total amount of free memory for storing public objects
    *         available on the token (in bytes).
    */
   public long getFreePublicMemory()
   {
      return m_freePublicMemory;
   }

   /**
    * Returns the total amount of memory for storing public objects
    * available on the token (in bytes).
    * 
    * @return The total amount of memory for storing public objects
    *         available on the token (in bytes).
    */
   public long getTotalPublicMemory()
   {
      return m_totalPublicMemory;
   }

   /**
    * Returns the minimum pin length for this token.
    * 
    * @return The minimum PIN length for this token.
    */
   public long getMinPinLen()
   {
      return m_minPinLen;
   }

   /**
    * Return maximum pin length for this token.
    * 
    * @return The maximum PIN length for this token.
    */
   public long getMaxPinLen()
   {
      return m_maxPinLen;
   }

   /**
    * Returns the total number of read/write sessions to be
    * opened with the slot.
    * 
    * @return The total number of read/write sessions to be
    *         opened with the slot.
    */
   public long getRwSessionCount()
   {
      return m_rwSessionCount;
   }

   /**
    * Returns the maximum number of read/write sessions that can be
    * opened with the slot.
    * 
    * @return The maximum number of read/write sessions that can be
    *         opened with the slot.
    */
   public long getMaxRwSessionCount()
   {
      return m_maxRwSessionCount;
   }

   /**
    * Returns the total number of both read only and read/write sessions
    * to be opened with the slot.
    * 
    * @return The total number of both read only and read/write sessions
    *         to be opened with the slot.
    */
   public long getSessionCount()
   {
      return m_sessionCount;
   }

   /**
    * Returns the maximum number of both read only and read/write sessions
    * that can be opened with the slot.
    * 
    * @return The maximum number of both read only and read/write sessions
    *         that can be opened with the slot.
    */
   public long getMaxSessionCount()
   {
      return m_maxSessionCount;
   }

   /**
    * Returns true is a particular flag is set.
    * 
    * @param flag
    *           The flag to test.
    * @return True is a particular flag is set.
    */
   public boolean isFlagSet( long flag )
   {
      // Every bit of the mask must be set; a zero mask returns true.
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
    * Returns the serial number of this token.
    * 
    * @return The serial number of this token.
    */
   public String getSerialNumber()
   {
      return m_serialNumber;
   }

   /**
    * Returns the model of this token.
    * 
    * @return The model of this token.
    */
   public String getModel()
   {
      return m_model;
   }

   /**
    * Returns the manufacturer ID of this token.
    * 
    * @return The manufacturer ID of this object.
    */
   public String getManufacturerID()
   {
      return m_manufacturerID;
   }

   /**
    * Returns the application defined label (i.e., description) of this token.
    * 
    * @return The application defined label (i.e., description) of this token.
    */
   public String getLabel()
   {
      return m_label;
   }

   /**
    * Only the firmware version is set here; the hardware version comes from its field initializer.
    */
   TokenInfo()
   {
      m_firmwareVersion = new Version();
   }

}
