package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 *
 * <p> This class implements a cipher for RSA encryption and
 * decryption in conjunction with various padding schemes. </p>
 *
 * <p> Only objects of type Cipher should encapsulate instances of this class. </p>
 * 
 * Please note: This class is for internal use only - In its current version it 
 * provides a wrapper for the PKCS11 implementation of RSA encryption (PKCS #1 v1.5).
 * 
 * @internal
 */
public final class RSAPKCS11 extends RSA 
{

   /** Operation mode obtained with {@link #engineInit}. */
   int opMode = 0;
   
   /** Key on the token to be used for the operation. */
   private TokenRSAPrivateKey tokenKey = null;

   /**
    * Unwrap a previously wrapped key.
    * @param wrappedKey the key which should be unwrapped.
    * @param algName the algorithm of the key to be unwrapped.
    * @param wrappedKeyType the export format of the key to be unwrapped.
    *
    * @return Key the unwrapped key.
    *
    * @exception NoSuchAlgorithmException thrown when the key could not be decoded
    *            for the given algorithm.
    * @exception InvalidKeyException thrown when the wrapped key is not a valid key.
    *
    * @see javax.crypto.Cipher#unwrap(byte[], java.lang.String, int)
    */
   protected Key engineUnwrap(byte[] wrappedKey,
                              String algName,
                              int wrappedKeyType)
      throws NoSuchAlgorithmException, InvalidKeyException
   {
      // Decrypts via engineDoFinal and then decodes the key. Padding and size errors become
      // InvalidKeyException, but token failures arrive as RuntimeException.
      SecurityEngine.assertCryptoOperationsAllowed();
      try {
         return (Util.decodeKey(
                    wrappedKeyType, algName, engineDoFinal(wrappedKey, 0, wrappedKey.length)));
      }
      catch (BadPaddingException e) {
         throw new InvalidKeyException("Could not unwrap key: " + e.toString());
      }
      catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException("Could not unwrap key: " + e.toString());
      }
   }


   /**
    * Wrap a key. Please note that if this operation causes a <code>BadPaddingException</code>,
    * then an <code>InvalidKeyException</code> has to be thrown. 
    *
    * @param key the key which should be wrapped.
    *
    * @return byte[] the wrapped key.
    *
    * @exception IllegalBlockSizeException unused.
    * @exception InvalidKeyException if the given key could not be wrapped.
    */
   protected byte[] engineWrap( Key key )
      throws InvalidKeyException, IllegalBlockSizeException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      // The encoded form is what gets processed. It is wiped in finally whether or not the
      // operation succeeds.
      byte[] encodedKey = key.getEncoded();
      if (encodedKey == null || encodedKey.length == 0) {
         throw new InvalidKeyException("Could not get encoded key material from the key to be wrapped.");
      }

      try {
         return engineDoFinal( encodedKey, 0, encodedKey.length );
      }
      catch (BadPaddingException e) {
         throw new InvalidKeyException("Could not wrap key: " + e.toString());
      }
      finally {
         SecureUtils.wipe(encodedKey);
      }
   }


   /** @override javax.crypto.Cipher#engineDoFinal(byte[], int, int, byte[], int) */
   protected int engineDoFinal( byte[] arrIn, int nInOffset, int nInLength,
                                byte[] arrOut, int nOutOffset )
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      // The full result is computed before the space check; on ShortBufferException that work is
      // discarded.
      byte[] ret = engineDoFinal( arrIn, nInOffset, nInLength);
      // For example, a 256-byte result at offset 10 needs arrOut of at least 266 bytes.
      if ((ret.length + nOutOffset) > arrOut.length) {
         throw new ShortBufferException();
      }
      
      System.arraycopy( ret, 0, arrOut, nOutOffset, ret.length );
      return ret.length;
   }


   /** @override javax.crypto.Cipher#engineDoFinal(byte[], int, int) */
   protected byte[] engineDoFinal( byte[] arrInput, int nOffset, int nLength)
      throws BadPaddingException, IllegalBlockSizeException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      //
      // Encrypt/decrypt the input block
      //
      if ((nLength + nOffset) > arrInput.length) {
         throw new IllegalBlockSizeException
            ("Input length exceeds size of input buffer.");
      }
      
      // tokenKey is set only by engineInit, which must run first.
      PKCS11LibraryConnection connection = tokenKey.getPKCS11LibraryConnection();
      JNIPKCS11 pkcs;
      try {
         pkcs = connection.getJNIPKCS11();
      } catch (Exception e) {
         // Failure to reach the token library surfaces as an unchecked RuntimeException.
         throw new RuntimeException(e.getMessage());
      }

      // Only ENCRYPT_MODE takes the signing path; every other stored mode, UNWRAP_MODE included,
      // decrypts.
      long session = 0;
      long keyHandle = 0;
      long slotId = tokenKey.getSlotID();
      keyHandle = tokenKey.getObjectHandle();
      byte[] retVal = null;
      
      // The token call takes a whole array, so only the requested slice is copied.
      byte[] buffer = new byte[nLength];
      System.arraycopy(arrInput, nOffset, buffer, 0, nLength);
      
      // is this a signing or a decryption operation ?
      if(opMode == Cipher.ENCRYPT_MODE) {
         // this is a signing operation
         try {
            // A temporary session is opened per call and released in finally on success and
            // failure.
            session = pkcs.getTemporarySession(slotId);
            // mechanism 1 is CKM_RSA_PKCS
            pkcs.signInit(session, 
                  1L, keyHandle);
            retVal = pkcs.sign(session, buffer);
            return retVal;
         } catch (UserFatalException e) {
            // Token failures surface as RuntimeException, not BadPaddingException, so the catch
            // clauses in engineWrap and engineUnwrap do not see them.
            throw new RuntimeException("Signing failed: " + e.getMessage());
         } finally {
            pkcs.releaseTemporarySession(slotId, session);
         }
      } else {
         // this is a decryption operation
         try {
            session = pkcs.getTemporarySession(slotId);
            // mechanism 1 is CKM_RSA_PKCS
            pkcs.decryptInit(session, 
                  1L, keyHandle);
            retVal = pkcs.decrypt(session, buffer);
            return retVal;
         } catch (UserFatalException e) {
            throw new RuntimeException("Decryption failed: " + e.getMessage());
         } finally {
            pkcs.releaseTemporarySession(slotId, session);
         }
      }
   }


   /**
    * Sets the cipher's mode of operation.
    * This method does nothing.
    */
   public void engineSetMode( final String name ) throws NoSuchAlgorithmException
   {
   }


   /** @override javax.crypto.Cipher#engineInit(int, Key, AlgorithmParameters, SecureRandom) */
   protected void engineInit( int opmode, Key key, AlgorithmParameters params,
                              SecureRandom random)
      throws InvalidKeyException
   {
      // Parameters are ignored; only mode and key are used.
      engineInit(opmode, key, random);
   }


   /** @override javax.crypto.Cipher#engineInit(int, Key, AlgorithmParameterSpec, SecureRandom) */
   protected void engineInit( int opmode, Key key, AlgorithmParameterSpec spec,
                              SecureRandom random)
      throws InvalidKeyException
   {
      // The spec is ignored; only mode and key are used.
      engineInit(opmode, key, random);
   }


   /** @override javax.crypto.Cipher#engineInit(int, Key, SecureRandom) */
   protected void engineInit( int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      // Cleared first, so a rejected key leaves no usable key from an earlier init.
      tokenKey = null;
      
      if (key instanceof TokenRSAPrivateKey) {
         // Wrapping with the private key is the signing operation, so WRAP_MODE is kept as
         // ENCRYPT_MODE; other modes are stored unchanged. random is not used.
         this.opMode = (opmode == Cipher.WRAP_MODE) ? Cipher.ENCRYPT_MODE : opmode;
         tokenKey = (TokenRSAPrivateKey)key;
      } else {
         throw new InvalidKeyException("Key is not a valid PKCS11 RSA key");
      }
   }

   /**
    * RSAPKCS11 constructor.
    */
   RSAPKCS11() {
      super();
   }
}
