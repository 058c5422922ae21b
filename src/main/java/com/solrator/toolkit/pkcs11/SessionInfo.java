package com.solrator.toolkit.pkcs11;

/**
 * Information about a session.
 * 
 */
public class SessionInfo
{

   /**
    *   Denotes that a session will be accessed by only one application thread at a time.
    */
   public static final long CKF_SERIAL_SESSION = 0x00000004;

   /**
    *   Indicates the session is a read/write session.
    */
   public static final long CKF_RW_SESSION = 0x00000002;

   /* ---------------------------------------------------------------------- */

   private long m_deviceError;
   /**
    * Tested through isFlagSet against CKF_RW_SESSION and CKF_SERIAL_SESSION; other bits appear
    * only in the raw output.
    */
   private long m_flags;
   private long m_state;
   private long m_slotID;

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
    * Lists the read/write flag before the serial flag. When neither is set, the flags line is left
    * out entirely.
    */
   private String flagsToString()
   {
      StringBuffer flagsStr = new StringBuffer();
      // These are thirteen characters wide, the same as "deviceError: ", so the values line up.
      String prefix = "flags:       ";
      String prefixFiller = "             ";

      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_RW_SESSION,
                  "CKF_RW_SESSION" );
      appendFlag(
                  flagsStr,
                  prefix,
                  prefixFiller,
                  CKF_SERIAL_SESSION,
                  "CKF_SERIAL_SESSION" );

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

      str.append( "slotID:      " + m_slotID + "\n" );
      str.append( "state:       " + m_state + "\n" );

      if( insertFlagDescriptions )
         str.append( flagsToString() );
      else
         str.append( "flags:       " + m_flags + "\n" );

      // The last line has no trailing newline, unlike the lines above it.
      str.append( "deviceError: " + m_deviceError );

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
    * Returns the device error for this session.
    * 
    * @return The device error for this session.
    */
   public long getDeviceError()
   {
      return m_deviceError;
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
      // Every bit of the mask must be set, so a zero mask returns true.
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
    * Returns the state of this session.
    * 
    * @return The state of this session.
    */
   public long getState()
   {
      return m_state;
   }

   /**
    * Returns the ID of the slot that interfaces with the token.
    * 
    * @return The ID of the slot that interfaces with the token.
    */
   public long getSlotID()
   {
      return m_slotID;
   }

   SessionInfo()
   {
   }

}
