package com.solrator.toolkit.pkcs11;

/**
 * A list of slot IDs.
 * 
 */
public class SlotList
{

   /**
    * Starts as an empty array rather than null, so the count, search and string methods work
    * before any IDs are set.
    */
   private long[] m_slotIDs = new long[ 0 ];

   /**
    * Returns the slot identifiers.
    * 
    * @return The slot identifiers.
    */
   public long[] getSlotListIDs()
   {
      // Same result as getSlotIDs.
      return getSlotIDs();
   }

   /**
    * Returns the length of the slot ID array.
    * 
    * @return The length of the slot ID array.
    */
   public long getNumberOfSlotLists()
   {
      // This widens the int count to long; it is the same value as getNumberOfSlots.
      return getNumberOfSlots();
   }

   /**
    * Returns a string representation of this object.
    * 
    * @return A string representation of this object.
    */
   public String toString()
   {
      StringBuffer str = new StringBuffer();
      for( int i = 0; i < m_slotIDs.length; i++ )
      {
         str.append( "Slot ID: " + m_slotIDs[ i ] );
         // A newline goes between entries only, so the result has no trailing newline and an empty
         // list gives an empty string.
         if( i < (m_slotIDs.length - 1) )
            str.append( "\n" );
      }

      return str.toString();
   }

   /**
    * Returns true if a particular slot identifier exists in this list.
    * 
    * @param slotID
    *           The slot identifier to find.
    * @return True if a particular slot identifier exists in this list.
    */
   public boolean hasSlotID( long slotID )
   {
      // A linear scan; duplicate IDs make no difference to the result.
      for( int i = 0; i < m_slotIDs.length; i++ )
      {
         if( m_slotIDs[ i ] == slotID )
            return true;
      }

      return false;
   }

   /**
    * Returns the length of the array of slot identifiers.
    * 
    * @return The length of the array of slot identifiers.
    */
   public int getNumberOfSlots()
   {
      return m_slotIDs.length;
   }

   /**
    * Returns the slot identifiers.
    * 
    * @return The slot identifiers.
    */
   public long[] getSlotIDs()
   {
      // The internal array itself is returned, so changes a caller makes to it also change this
      // list.
      return m_slotIDs;
   }

   SlotList()
   {
   }

}
