/*
 * Computes a DSA signature with SHA-1 in two stages. Update calls feed messageDigest. Sign or
 * verify then finishes the hash and passes the 20-byte result to rawDsa, which does the actual
 * signing or verifying. Init must come first: it clears the stored digest, restarts the hash and
 * keys rawDsa. Parameter calls go straight to rawDsa.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.digest.SHA1;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;

public final class EntrustDSAPKCS11 extends EntrustDSA
{  
   /**
    * rawDsa is given only the finished hash, never the message, so a token-backed sign receives
    * exactly the 20 bytes it requires.
    */
   private EntrustRawDSAPKCS11 rawDsa = new EntrustRawDSAPKCS11();
   private MessageDigest messageDigest = new SHA1();
   /**
    * Holds the hash from the last sign or verify; it is null after either init until one of those
    * runs.
    */
   private byte[] digest;
   
   /**
    * Get the digest computed for this signature operation.
    * 
    * @return the message digest computed during this signature operation
    */
   public byte[] getDigest() {
      SecurityEngine.assertCryptoOperationsAllowed();
      return this.digest;
   }

   /** @override java.security.Signature#engineGetParameter(String) */
   protected Object engineGetParameter( String strName )
      throws InvalidParameterException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      return rawDsa.engineGetParameter( strName );
   }


   /** @override java.security.Signature#engineSetParameter(String, Object) */
   protected void engineSetParameter( String strName, Object other )
      throws InvalidParameterException
   {
      rawDsa.engineSetParameter( strName, other );
   }


   /** @override java.security.Signature#engineVerify( byte[] ) */
   protected boolean engineVerify( byte[] sigBytes )
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      // digest() finishes the hash and also resets messageDigest, so the next message starts from
      // an empty hash without another init.
      byte[] digest = messageDigest.digest();
      this.rawDsa.engineUpdate(digest, 0, digest.length);
      // The digest is stored before rawDsa runs, so getDigest returns it even when the signature
      // does not match or verification throws.
      this.digest = digest;
      return this.rawDsa.engineVerify(sigBytes);
   }
   

   /**
    * Overrides {@link Signature#engineSign}
    * 
    * The digest computed during the sign operation is available
    * through {@link #getDigest}
    */
   protected byte[] engineSign()
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      byte[] messageDigest = this.messageDigest.digest();
      this.rawDsa.engineUpdate(messageDigest, 0, messageDigest.length);
      this.digest = messageDigest;
      return this.rawDsa.engineSign();
   }


   /** @override java.security.Signature#engineUpdate(byte[], int, int) */
   protected void engineUpdate( byte[] arrInput, int nOffset, int nLength )
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      messageDigest.update(arrInput, nOffset, nLength );
   }


   /** @override java.security.Signature#engineUpdate(byte) */
   protected void engineUpdate( byte cInput )
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      messageDigest.update(cInput);
   }


   /** @override java.security.Signature#engineInitSign(PrivateKey) */
   protected void engineInitSign( java.security.PrivateKey key )
      throws InvalidKeyException
   {
      this.digest = null;
      // Reset drops any bytes that were hashed before this init, so an earlier unfinished message
      // cannot leak into the new signature.
      this.messageDigest.reset();
      this.rawDsa.engineInitSign(key);
   }


   /** @override java.security.Signature#engineInitVerify(PublicKey) */
   protected void engineInitVerify( PublicKey key )
      throws InvalidKeyException
   {
      this.digest = null;
      this.messageDigest.reset();
      this.rawDsa.engineInitVerify(key);
   }


// ----- CONSTRUCTORS ----------------------------------------------------------------------------

   /**
    * Constructs a new EntrustDSAPKCS11 instance that uses the SHA-1 algorithm.
    */
   public EntrustDSAPKCS11()
   {
      super();
   }


}
