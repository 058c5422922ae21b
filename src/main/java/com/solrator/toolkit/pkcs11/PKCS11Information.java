package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

/**
 * Gets information about a particular slot or token on this PKCS#11 library.
 * 
 */
public class PKCS11Information
{
   /**
    * Set only after the constructor has checked the connection; each call below still goes through
    * getJNIPKCS11, so closing the connection later makes every query fail.
    */
   private PKCS11LibraryConnection m_pkcs11LibraryConnection;

   /**
    * Obtains information about a particular mechanism possibly supported by a token.
    * 
    * @param slotID
    *           The ID of the slot.
    * @param mechType
    *           The type of mechanism.
    * @return Information about a mechanism.
    * @throws UserFatalException
    *            If it fails obtains information about the mechanism.
    */
   public MechanismInfo getMechanismInfo( long slotID, long mechType )
         throws UserFatalException
   {
      // The connection check happens on every call, so a connection closed after this object was
      // built raises UserFatalException here rather than reaching the native library.
      return m_pkcs11LibraryConnection.getJNIPKCS11().getMechanismInfo(
         slotID,
         mechType );
   }

   /**
    * Obtains a list of the mechanisms supported by a token.
    * 
    * @param slotID
    *           The ID of the slot.
    * @return The a list of mechanisms supported by a token.
    * @throws UserFatalException
    *            If it fails obtains a list of the mechanisms supported by a token.
    */
   public MechanismList getMechanismList( long slotID ) throws UserFatalException
   {
      return m_pkcs11LibraryConnection.getJNIPKCS11().getMechanismList( slotID );
   }

   /**
    * Obtains information about a particular session.
    * 
    * @param session
    *           The session handle to get information about.
    * @return Information about the specified session.
    * @throws UserFatalException
    *            If it fails obtains information about a particular session.
    */
   public SessionInfo getSessionInfo( long session ) throws UserFatalException
   {
      return m_pkcs11LibraryConnection.getJNIPKCS11().getSessionInfo( session );
   }

   /**
    * Obtains information about a particular token in the system.
    * 
    * @param slotID
    *           The ID of the slot.
    * @return Information about a particular token in the system.
    * @throws UserFatalException
    *            If it fails obtains information about a particular token.
    */
   public TokenInfo getTokenInfo( long slotID ) throws UserFatalException
   {
      return m_pkcs11LibraryConnection.getJNIPKCS11().getTokenInfo( slotID );
   }

   /**
    * Obtains information about a particular slot in the system.
    * 
    * @param slotID
    *           The ID of the slot.
    * @return Information about a particular slot in the system.
    * @throws UserFatalException
    *            If it fails obtains information about a particular slot.
    */
   public SlotInfo getSlotInfo( long slotID ) throws UserFatalException
   {
      return m_pkcs11LibraryConnection.getJNIPKCS11().getSlotInfo( slotID );
   }

   /**
    * Obtains a list of slots in the system.
    * 
    * @param tokenPresent
    *           If true, then only slots with tokens are obtained. Otherwise, all slots are returned.
    * @return The list of slots in the system.
    * @throws UserFatalException
    *            If it fails obtains a list of slots in the system.
    */
   public SlotList getSlotList( boolean tokenPresent ) throws UserFatalException
   {
      // When tokenPresent is false, slots without tokens are also listed, so a returned ID may
      // have no TokenInfo.
      return m_pkcs11LibraryConnection.getJNIPKCS11().getSlotList(
         tokenPresent );
   }

   /**
    * Obtains general information about the PKCS#11 library.
    * 
    * @return Information about the PKCS#11 library.
    * @throws UserFatalException
    *            If it fails obtains general information about the PKCS#11 library.
    */
   public Info getInfo() throws UserFatalException
   {
      return m_pkcs11LibraryConnection.getJNIPKCS11().getInfo();
   }

   /**
    * This constructor is used to create a PKCS11Information object from
    * an instance of PKCS11LibraryConnection.
    * 
    * @param pkcs11LibraryConnection
    *           The PKCS11 library connection
    * @exception UserFatalException Thrown if the connection
    *            to the PKCS11 library is closed.
    */
   public PKCS11Information( PKCS11LibraryConnection pkcs11LibraryConnection )
         throws UserFatalException
   {
      // A null connection is a programming error, so it raises an unchecked exception; a closed
      // connection is a runtime state and raises UserFatalException instead.
      if( null == pkcs11LibraryConnection )
         throw new IllegalArgumentException(
            "'pkcs11LibraryConnection' cannot be null" );
      if( false == pkcs11LibraryConnection.isConnectionOpen() )
         throw new UserFatalException(
            "The connection to the PKCS11 library is closed" );
      m_pkcs11LibraryConnection = pkcs11LibraryConnection;
   }

}
