package com.solrator.toolkit.pkcs11;

/**
 * Obtains information about a particular slot in the system.
 * 
 */
public class SlotInfo
{

   /**
    *   Indicates that there a token is present in the slot (e.g., a device is in the reader).
    */
   public static final long CKF_TOKEN_PRESENT = 0x00000001;

   /**
    *   Indicates that the reader supports removable devices.
    */
   public static final long CKF_REMOVABLE_DEVICE = 0x00000002;

   /**
    *   Indicates that a token is a hardware slot, as opposed to a software slot implementing a "soft token".
    */
   public static final long CKF_HW_SLOT = 0x00000004;

   /**
    * Fixed field widths. Longer input is cut to this size before trimming, so the stored text is
    * at most 32 or 64 characters, with no padding at either end.
    */
   private static final int MANUFACTURERID_LEN = 32;
   private static final int SLOTDESCRIPTION_LEN = 64;

   /* ---------------------------------------------------------------------- */

   private String m_manufacturerID;
   private Version m_firmwareVersion;
   /**
    * Both versions start as a default Version, so the getters and toString never see null even if
    * the setters are never called.
    */
   private Version m_hardwareVersion = new Version();
   private String m_slotDescription;
   private long m_flags;

   /**
    * Private setters with no callers here; they are reached from outside the Java code, such as
    * native code, when the object is filled in.
    */
   private void setFirmwareVersion( int major, int minor )
   {
      m_firmwareVersion = new Version( major, minor );
   }

   private void setHardwareVersion( int major, int minor )
   {
      m_hardwareVersion = new Version( major, minor );
   }

   private void setManufacturerID( String manufacturerID )
   {
      // This throws NullPointerException on null input. Trimming happens after truncation, so
      // blank padding past the limit never counts toward the length.
      if( MANUFACTURERID_LEN < manufacturerID.length() )
         manufacturerID = manufacturerID.substring( 0,
                                                    MANUFACTURERID_LEN );

      m_manufacturerID = manufacturerID.trim();
   }

   private void setSlotDescription( String slotDescription )
   {
      if( SLOTDESCRIPTION_LEN < slotDescription.length() )
         slotDescription = slotDescription.substring( 0,
                                                      SLOTDESCRIPTION_LEN );

      m_slotDescription = slotDescription.trim();
   }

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
    * Printed in bit order: present, removable, hardware. If none is set, no flags line appears.
    */
   private String flagsToString()
   {
      StringBuffer flagsStr = new StringBuffer();
      // The label is seventeen characters wide, matching "slotDescription: ", and the filler is
      // the same width.
      String prefix = "flags:           ";
      String prefixFiller = "                 ";

      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_TOKEN_PRESENT,
                  "CKF_TOKEN_PRESENT" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_REMOVABLE_DEVICE,
                  "CKF_REMOVABLE_DEVICE" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_HW_SLOT,
                  "CKF_HW_SLOT" );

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

      str.append( "slotDescription: " + m_slotDescription + "\n" );
      str.append( "manufacturerID:  " + m_manufacturerID + "\n" );

      if( insertFlagDescriptions )
         str.append( flagsToString() );
      else
         str.append( "flags:           " + m_flags + "\n" );

      str.append( "hardwareVersion: " + m_hardwareVersion + "\n" );
      // The last line has no trailing newline.
      str.append( "firmwareVersion: " + m_firmwareVersion );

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
    * Returns the firmware version number of this slot.
    * 
    * @return The firmware version number of this slot.
    */
   public String getFirmwareVersion()
   {
      // Never null, because the constructor always assigns a default Version.
      return m_firmwareVersion.toString();
   }

   /**
    * Returns the hardware version number of this slot.
    * 
    * @return The hardware version number of this slot.
    */
   public String getHardwareVersion()
   {
      return m_hardwareVersion.toString();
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
    * Returns the manufacturer ID of this slot.
    * 
    * @return The manufacturer ID of this slot.
    */
   public String getManufacturerID()
   {
      return m_manufacturerID;
   }

   /**
    * Returns the description string of this slot.
    * 
    * @return The description string of this slot.
    */
   public String getSlotDescription()
   {
      return m_slotDescription;
   }

   /**
    * Only the firmware version is set here; the hardware version is set by its field initializer.
    * Either way both start at the default.
    */
   SlotInfo()
   {
      m_firmwareVersion = new Version();
   }

}
