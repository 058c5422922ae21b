package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

/**
 * This class represents a connection to the native
 * PKCS#11 library.  The connection is opened by the
 * constructor and must be closed with closeConnection()
 * so that the library is unloaded from memory and the
 * resources that were allocated in memory
 * are deallocated.
 * 
 */
public class PKCS11LibraryConnection
{
   private String m_pkcs11LibraryPath;
   /**
    * Assigned in the constructor before the connection is marked open, and never cleared. Only
    * m_connectionOpen controls access to it.
    */
   private JNIPKCS11 m_jnipkcs11; // jnipkcs11 can never be null
   private boolean m_connectionOpen;

   /**
    * Returns the JNIPKCS11 object which can be used to
    * access to the PKCS#11 library.
    * @return The JNIPKCS11 object which can be
    * used to access to the PKCS#11 library.
    * @throws UserFatalException If the connection is closed.
    */
   public JNIPKCS11 getJNIPKCS11() throws UserFatalException
   {
      // Every native call goes through here, so no use of the library is possible after
      // closeConnection.
      if( false == m_connectionOpen )
         throw new UserFatalException(
            "The connection to the PKCS11 library is closed" );
      return m_jnipkcs11;
   }

   /**
    * Returns the path name of the PKCS#11 library.
    * @return The path name of the PKCS#11 library.
    */
   public String getPKCS11LibraryPath()
   {
      return m_pkcs11LibraryPath;
   }

   /**
    * Returns true if the connection is open.
    * @return True if the connection is open.
    */
   public boolean isConnectionOpen()
   {
      return m_connectionOpen;
   }

   /**
    * Closes this connection and the PKCS#11
    * becomes removed from memory and shared resources
    * become deallocated.
    * @throws UserFatalException If unloading the library fails.
    */
   public void closeConnection() throws UserFatalException
   {
      // This method can be called more than once without an exception being generated
      if( m_connectionOpen == true )
      {
         // The flag is cleared only after a successful unload; if unloadLibrary throws, the
         // connection stays marked open and a later close retries.
         m_jnipkcs11.unloadLibrary();
         m_connectionOpen = false;
      }
   }

   /**
    * Creates a connection to the JNI PKCS#11 library.
    * 
    * @param pkcs11LibraryPath
    *           The path name of the PKCS#11 library.
    * @throws UserFatalException
    *            If loading or initializing the library fails.
    */
   public PKCS11LibraryConnection( String pkcs11LibraryPath )
         throws UserFatalException
   {
      if( null == pkcs11LibraryPath )
         throw new IllegalArgumentException(
            "'pkcs11LibraryPath' cannot be null" );

      m_pkcs11LibraryPath = pkcs11LibraryPath;

      // If loadAndInitLibrary throws, the object is never constructed and m_connectionOpen never
      // becomes true, so no half-open connection escapes.
      m_jnipkcs11 = new JNIPKCS11();
      m_jnipkcs11.loadAndInitLibrary( m_pkcs11LibraryPath );
      m_connectionOpen = true;
   }
}
