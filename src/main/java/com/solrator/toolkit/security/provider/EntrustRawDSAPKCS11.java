/*
 * Produces DSA signatures over data that is already hashed. After engineInitSign with a
 * TokenDSAPrivateKey, update calls collect exactly 20 bytes in a fixed buffer. engineSign then has
 * the PKCS#11 token sign them in a temporary session, splits the 40-byte answer into r and s, and
 * encodes the pair. When there is no token key, update calls go to softwareDsa instead, along with
 * verification and parameter calls. That happens before any sign init, after a verify init, or
 * after a key has been rejected.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.credentials.TokenDSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.SignatureException;

public final class EntrustRawDSAPKCS11 extends EntrustDSA
{
   /**
    * softwareDsa is created in the constructor and used whenever tokenKey is null.
    */
   private EntrustRawDSA softwareDsa = null;
   /** buffer to keep the data to be signed */
   private byte[] buffer;
   /** the amount of data buffered */
   private int bufferedLength;
   /** the key that shall be used for signing */
   private TokenDSAPrivateKey tokenKey = null;

   /** @override java.security.Signature#engineGetParameter(String) */
   protected Object engineGetParameter( String strName )
      throws InvalidParameterException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      return softwareDsa.engineGetParameter( strName );
   }


   /** @override java.security.Signature#engineSetParameter(String, Object) */
   protected void engineSetParameter( String strName, Object other )
      throws InvalidParameterException
   {
      softwareDsa.engineSetParameter( strName, other );
   }


   /** @override java.security.Signature#engineVerify( byte[] ) */
   protected boolean engineVerify( byte[] sigBytes )
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      return softwareDsa.engineVerify(sigBytes);
   }
   

   /** @override java.security.Signature#engineSign */
   protected synchronized byte[] engineSign()
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      if(tokenKey != null) {
         // The whole message must be exactly one 20-byte hash. For example, 19 buffered bytes are
         // rejected here, and a 21st byte already fails inside engineUpdate.
         if(bufferedLength != 20) {
            throw new SignatureException("Data has to be exactly 20 Bytes in total!");
         }
         // The count is reset before the token is called, so the next signature fills the buffer
         // from index 0 whether or not this one succeeds.
         bufferedLength = 0;
         
         PKCS11LibraryConnection connection = tokenKey.getPKCS11LibraryConnection();
         JNIPKCS11 pkcs;
         try {
            pkcs = connection.getJNIPKCS11();
         } catch (Exception e) {
            // If the library connection cannot be obtained, the failure surfaces as an unchecked
            // RuntimeException that carries only the original message.
            throw new RuntimeException(e.getMessage());
         }

         long session = 0;
         long slotId = tokenKey.getSlotID();
         long signatureKeyHandle = tokenKey.getObjectHandle();
         byte[] retVal = null;
                
         try {
            session = pkcs.getTemporarySession(slotId);
            // mechanism 17 is CKM_DSA
            pkcs.signInit(session, 
                  17L, signatureKeyHandle);
            retVal = pkcs.sign(session, buffer);
         } catch (UserFatalException e) {
            throw new SignatureException("Signing failed: " + e.getMessage());
         } finally {
            // The temporary session is released on both success and failure; session is still 0 if
            // getTemporarySession itself threw.
            pkcs.releaseTemporarySession(slotId, session);
         }
         
         // the signature holds r and s with 20 bytes each
         if(retVal.length != 40) {
            // A valid answer is r in bytes 0–19 followed by s in bytes 20–39, 40 bytes in all.
            throw new SignatureException("Signed data returned from PKCS11 device has incorrect length");
         }
         
         byte[] rInBytes = new byte[20];
         System.arraycopy(retVal, 0, rInBytes, 0, 20);
         byte[] sInBytes = new byte[20];
         System.arraycopy(retVal, 20, sInBytes, 0, 20);
         
         BigInteger[] rs = new BigInteger[2];
         // Signum 1 reads each 20-byte half as unsigned, so a leading byte of 0x80 or more still
         // gives a positive r or s.
         rs[0] = new BigInteger(1, rInBytes);
         rs[1] = new BigInteger(1, sInBytes);
         // r and s are passed to RStoASN1, and its result is what the caller receives as the
         // signature.
         retVal = RStoASN1(rs);
         return retVal;         
      } else {
         throw new SignatureException("You must initialize the Signature object before invoking sign !");
      }
   }


   /** @override java.security.Signature#engineUpdate(byte[], int, int) */
   protected void engineUpdate( byte[] arrInput, int nOffset, int nLength )
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      if(tokenKey != null) {
         try {
            for(int i = nOffset; i < nOffset + nLength; i++) {
               // Once index 20 is reached the store throws, and the byte count has already moved
               // past 20. engineSign then keeps rejecting until engineInitSign resets the count.
               buffer[bufferedLength++] = arrInput[i];
            }
         } catch(ArrayIndexOutOfBoundsException e) {
            throw new SignatureException("Data has to be exactly 20 bytes in total!");
         }
      } else {
         // With no token key, the bytes go unchanged to the software signer, as after
         // engineInitVerify.
         softwareDsa.engineUpdate(arrInput, nOffset, nLength);
      }
   }


   /** @override java.security.Signature#engineUpdate(byte) */
   protected void engineUpdate( byte cInput )
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      if(tokenKey != null) {
         try {
            buffer[bufferedLength++] = cInput;
         } catch(ArrayIndexOutOfBoundsException e) {
            throw new SignatureException("Data has to be exactly 20 bytes in total!");
         }
      } else {
         softwareDsa.engineUpdate(cInput);
      }
   }


   /** @override java.security.Signature#engineInitSign(PrivateKey) */
   protected void engineInitSign( java.security.PrivateKey key )
      throws InvalidKeyException
   {
      if(key == null) {
         throw new InvalidKeyException("No key was provided!");
      }
      
      // tokenKey is cleared before the type check, so a rejected key leaves the object routing
      // updates to softwareDsa rather than to an earlier token key.
      tokenKey = null;
      if(!(key instanceof TokenDSAPrivateKey)) {
         throw new InvalidKeyException("You did not provide a key of type TokenDSAPrivateKey!");
      }
      
      tokenKey = (TokenDSAPrivateKey)key; 
      
      // Discards any bytes buffered before this init, so each signing run starts with an empty
      // buffer.
      bufferedLength = 0;
   }


   /** @override java.security.Signature#engineInitVerify(PublicKey) */
   protected void engineInitVerify( PublicKey key )
      throws InvalidKeyException
   {
      // Verification keys go to the software DSA; no token is involved, so updates go there too.
      tokenKey = null;
      this.softwareDsa.engineInitVerify(key);
   }


// ----- CONSTRUCTORS ----------------------------------------------------------------------------

   /**
    * Constructs a new EntrustRawDSAPKCS11 instance.
    */
   public EntrustRawDSAPKCS11()
   {
      softwareDsa = null;
      // The buffer is fixed at 20 bytes, the exact amount engineSign accepts.
      buffer = new byte[20];
      softwareDsa = new EntrustRawDSA();
   }

}
