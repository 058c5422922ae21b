package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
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
 * <p>
 * Only objects of type Cipher should encapsulate instances of this class.
 * </p>
 */
public final class RsaCapi extends RSA {
   /** Operation mode obtained with {@link #engineInit}. */
   private int opMode;
   
   /** Key to be used by capi */
   private CapiRsaPrivateKey capiKey = null;

   /**
    * Unwrap a previously wrapped key.
    * 
    * @param wrappedKey
    *           the key which should be unwrapped.
    * @param algName
    *           the algorithm of the key to be unwrapped.
    * @param wrappedKeyType
    *           the export format of the key to be unwrapped.
    * 
    * @return Key the unwrapped key.
    * 
    * @exception NoSuchAlgorithmException
    *               thrown when the key could not be decoded for the given
    *               algorithm.
    * @exception InvalidKeyException
    *               thrown when the wrapped key is not a valid key.
    * 
    * @see javax.crypto.Cipher#unwrap(byte[], java.lang.String, int)
    */
   protected Key engineUnwrap(byte[] wrappedKey, String algName, int wrappedKeyType) throws NoSuchAlgorithmException, InvalidKeyException {
      // Decrypts via engineDoFinal and then decodes the key. Any CryptKey failure arrives as
      // BadPaddingException and becomes InvalidKeyException.
      SecurityEngine.assertCryptoOperationsAllowed();
      try {
         return (Util.decodeKey(wrappedKeyType, algName, engineDoFinal(wrappedKey, 0, wrappedKey.length)));
      } catch (BadPaddingException e) {
         throw new InvalidKeyException("Could not unwrap key: " + e.toString());
      } catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException("Could not unwrap key: " + e.toString());
      }
   }

   /**
    * Wrap a key. Please note that if this operation causes a
    * <code>BadPaddingException</code>, then an
    * <code>InvalidKeyException</code> has to be thrown.
    * 
    * @param key
    *           the key which should be wrapped.
    * 
    * @return byte[] the wrapped key.
    * 
    * @exception IllegalBlockSizeException
    *               unused.
    * @exception InvalidKeyException
    *               if the given key could not be wrapped.
    */
   protected byte[] engineWrap(Key key) throws InvalidKeyException, IllegalBlockSizeException {
      SecurityEngine.assertCryptoOperationsAllowed();
      // The encoded form is what gets processed; it is wiped in finally on every path.
      byte[] encodedKey = key.getEncoded();
      if (encodedKey == null || encodedKey.length == 0) {
         throw new InvalidKeyException("Could not get encoded key material from the key to be wrapped.");
      }

      try {
         return engineDoFinal(encodedKey, 0, encodedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException("Could not wrap key: " + e.toString());
      } finally {
         SecureUtils.wipe(encodedKey);
      }
   }

   /**
    * @override javax.crypto.Cipher#engineDoFinal(byte[], int, int, byte[], int)
    */
   protected int engineDoFinal(byte[] arrIn, int nInOffset, int nInLength, byte[] arrOut, int nOutOffset) throws SecurityException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      SecurityEngine.assertCryptoOperationsAllowed();
      // A negative output offset is rejected before any key operation runs.
      if( nOutOffset < 0 ) 
         throw new ArrayIndexOutOfBoundsException("Output offset cannot be negative");

      // The full result is computed before the space check; on ShortBufferException that work is
      // discarded.
      byte ret[] = engineDoFinal(arrIn, nInOffset, nInLength);
      
      if((ret.length + nOutOffset) > arrOut.length) {
         throw new ShortBufferException();
      }
      
      System.arraycopy(ret, 0, arrOut, nOutOffset, ret.length);
      return ret.length;
   }

   /** @override javax.crypto.Cipher#engineDoFinal(byte[], int, int) */
   protected byte[] engineDoFinal( byte[] arrInput, int nOffset, int nLength) throws SecurityException, BadPaddingException, IllegalBlockSizeException {
      SecurityEngine.assertCryptoOperationsAllowed();
      // Encrypt/decrypt the input block
      //
      if ((nLength + nOffset) > arrInput.length) {
         throw new IllegalBlockSizeException("Input length exceeds size of input buffer.");
      }

      byte[] retVal = null;      
      // capiKey is set only by a successful engineInit with a CapiRsaPrivateKey.
      CryptKey key = this.capiKey.getCryptKey();

      try {
         // After engineInit, opMode is only DECRYPT_MODE or ENCRYPT_MODE, so no other mode reaches
         // here.
         if( opMode == Cipher.DECRYPT_MODE )
            retVal = key.decrypt(true, arrInput, nOffset, nLength );
         else
            retVal = key.encrypt(true, arrInput, nOffset, nLength );
      } catch(CapiException e) {
         // Every CryptKey failure, on encryption as well, is reported as BadPaddingException.
         throw new BadPaddingException("Could not decrypt data in CAPI: " + e.getMessage());
      }
      return retVal ;
   }

   /** @override javax.crypto.Cipher#engineSetMode(String) */
   protected void engineSetMode(String name) throws NoSuchAlgorithmException {}


   /** @override javax.crypto.Cipher#engineInit(int, Key, AlgorithmParameters, SecureRandom) */
   protected void engineInit( int opmode, Key key, AlgorithmParameters params, SecureRandom random ) throws InvalidKeyException {
      // Parameters are ignored; only mode and key are used.
      engineInit(opmode, key, random);
   }

   /** @override javax.crypto.Cipher#engineInit(int, Key, AlgorithmParameterSpec, SecureRandom) */
   protected void engineInit( int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random ) throws InvalidKeyException {
      // The spec is ignored; only mode and key are used.
      engineInit(opmode, key, random);
   }

   /** @override javax.crypto.Cipher#engineInit(int, Key, SecureRandom) */
   protected void engineInit( int opmode, Key key, SecureRandom random ) throws InvalidKeyException {
      // Cleared first, so a rejected key or mode leaves no usable key from an earlier init.
      capiKey = null;
      
      if( key instanceof CapiRsaPrivateKey ) {
         // Unwrap maps to decrypt and wrap to encrypt, so engineDoFinal needs only two cases. Any
         // other mode is rejected and capiKey stays null.
         if( opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE )
            this.opMode = Cipher.DECRYPT_MODE;
         else if( opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE )
            this.opMode = Cipher.ENCRYPT_MODE;
         else
            throw new InvalidKeyException("Invalid mode specified for the given key: " + opmode);
         
         capiKey = (CapiRsaPrivateKey)key;
      } else {
         throw new InvalidKeyException("Key is not a valid CAPI RSA key");
      }
   }

   /**
    * RsaCapi constructor.
    */
   RsaCapi() {
      super();
   }
}
