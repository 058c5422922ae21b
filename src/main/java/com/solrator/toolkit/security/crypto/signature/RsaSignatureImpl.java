package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.crypto.Cipher;

/**
 * <p> Internal RsaSignatureImpl class, which is inherited by the various RSA
 * signature classes.
 * </p>
 */
abstract class RsaSignatureImpl extends RsaSignature {


   /**
    * <p> The digest computed during the last sign or verify operation. </p>
    */
   byte[] digest;

   /**
    * Created anew by each init call: ENCRYPT_MODE with the private key for signing, DECRYPT_MODE
    * with the public key for verifying. It is null until one of them runs.
    */
   private Cipher m_Cipher;

   /**
    * Set only when the digest algorithm is SSL-compatible; otherwise it stays null.
    */
   private MessageDigest m_MessageDigest;


   /**
    * Get the digest computed for this signature operation.
    * 
    * @return The message digest computed during this signature operation
    */
   public final byte[] getDigest() {
      // Returns the field itself, not a copy. It is null after an init call until a sign or verify
      // operation completes.
      SecurityEngine.assertCryptoOperationsAllowed();
      return digest;
   }
   

   /**
    * Overrides {@link Signature#engineVerify}
    * 
    * The digest computed during the verify operation is available
    * through {@link #getDigest}
    */
   protected final boolean engineVerify(byte[] sigBytes)
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      byte decryptedSig[];
      // MessageDigest.digest() resets the hash, so data fed through update is consumed even if
      // decryption below fails.
      byte computedDigest[];

      // Compute the digest here only for SSL-compatible digest algorithms
      if (getDigestAlgorithm().isSslCompatible())
         computedDigest = m_MessageDigest.digest();
      else
         computedDigest = digest;

      //
      // Decrypt the signature
      //
      try {
         // PKCS#1 decryption strips the padding, leaving either an encoded DigestInfo or a bare
         // digest. Any cipher failure, bad padding included, surfaces as SignatureException rather
         // than false, and leaves digest unchanged.
         decryptedSig = m_Cipher.doFinal(sigBytes);
      }
      catch (Exception e) {
         throw new SignatureException("Signature decryption error: " +
                                      e.getMessage());
      }

      try {
         byte[] sigHashBytes;

         // No algorithm ID means the signed block is the bare digest with no DigestInfo wrapper,
         // matching what engineSign produces in that case.
         if (getDigestAlgorithm().getAlgorithmId() == null) {
            sigHashBytes = decryptedSig;
         }
         else {
            // Expects SEQUENCE { AlgorithmIdentifier, OCTET STRING }, the same layout engineSign
            // builds. Any other shape fails in decode or getComponentAt and becomes the ASN.1
            // format error below.
            ASN1Object digestInfo = DerCoder.decode(decryptedSig);

            //
            // Extract the algorithm ID and digest value from the decrypted
            // signature.
            //
            AlgorithmID algId =
               new AlgorithmID(digestInfo.getComponentAt(0));
            // The cast assumes the second component's value is a byte array; anything else throws
            // ClassCastException, which is caught below.
            sigHashBytes = (byte[]) digestInfo.getComponentAt(1).getValue();

            //
            // Check the decrypted signature's algorithm ID against the
            // digest algorithm used for this signature object.
            //
            if (! getDigestAlgorithm().getAlgorithmId().equalOIDs(algId))
               throw new SignatureException("Signature AlgorithmID mismatch!");
            // Parameters must be an explicit ASN.1 NULL; absent or other parameters are rejected
            // even when the OID matches.
            if (! (algId.getParameters() instanceof NULL))
               throw new SignatureException("Signature digest algorithm "+
                                            "parameters must be NULL");
         }
         //
         // Update the private digest member to be the value computed above
         //
         digest = computedDigest;
         //
         // Compare sigHashBytes with computed digest of data.  If equal,
         // signature is valid, otherwise, not valid.
         //
         return CryptoUtils.equalsBlock(digest, sigHashBytes);
      }
      catch (SignatureException e) {
         // Rethrown unchanged so the mismatch messages above are not rewrapped as format errors.
         throw e;
      }
      catch (Exception e) {
         // Covers decoding failures, missing components and wrong component types.
         throw new SignatureException("Signature ASN.1 format error: " +
                                      e.getMessage());
      }
   }


   /**
    * Overrides {@link Signature#engineSign}
    * 
    * The digest computed during the sign operation is available
    * through {@link #getDigest}
    */
   protected final byte[] engineSign()
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      byte[] encodedBytes;
      byte[] digestValue;

      // Compute the digest here only for SSL-compatible digest algorithms
      if (! getDigestAlgorithm().isSslCompatible()) {
         // For these algorithms the bytes already held in digest are signed as they are, without a
         // DigestInfo wrapper.
         digestValue = digest;
         encodedBytes = digest;
      }
      else {
         //
         // Compute digest
         //
         digestValue = m_MessageDigest.digest();
         // No algorithm ID: the bare digest is signed, which engineVerify compares directly.
         if (getDigestAlgorithm().getAlgorithmId() == null) {
            encodedBytes = digestValue;
         }
         else {
            //
            // Generate ASN.1-encoded info that identifies the hashing
            // algorithm.  The ASN.1-encoded output format is defined
            // to be:
            //
            //   DigestInfo ::= SEQUENCE {
            //     digestAlgorithm DigestAlgorithmIdentifier,
            //     digest Digest }
            //
            //   DigestAlgorithmIdentifier ::= AlgorithmIdentifier
            //
            // where "Digest" is a "message digest" which is a
            // fixed-length hash of the input data.
            //
            ConstructedType digestInfo = new SEQUENCE();
            // Order is fixed: algorithm identifier first, digest second. engineVerify reads
            // components 0 and 1 in that order.
            digestInfo.addComponent(getDigestAlgorithm().
                                    getAlgorithmId().toASN1Object());
            digestInfo.addComponent(new OCTET_STRING(digestValue));
            encodedBytes = DerCoder.encode(digestInfo);
         }
      }
      //
      // Encrypt the ASN.1-encoded info (or the digest) that identifies
      // the digest algorithm, to yield the signature itself.
      //
      byte[] sigBytes;
      // The digest field is updated only after the cipher succeeds, so a failed sign leaves the
      // previous value.
      try {
         // PKCS#1 v1.5 adds at least 11 bytes of padding. With a 2048-bit key, for example, the
         // input can be at most 256 - 11 = 245 bytes, or this fails.
         sigBytes = m_Cipher.doFinal(encodedBytes);
      }
      catch (Exception e) {
         throw new SignatureException("Signing error: " +
                                      e.getMessage());
      }

      // Update the private digest member to be the value computed above.
      digest = digestValue;

      //
      // Return the signature
      //
      return sigBytes;
   }


   /**
    * Overrides {@link Signature#engineUpdate}
    */
   protected void engineUpdate(byte[] b, int off, int len)
      throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      // All signed or verified data goes only into the message digest; sign and verify consume it.
      m_MessageDigest.update(b, off, len);
   }


   /**
    * Overrides {@link Signature#engineUpdate}
    */
   protected void engineUpdate(byte b) throws SignatureException
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      m_MessageDigest.update(b);
   }


   /**
    * Overrides {@link Signature#engineInitSign}
    */
   protected void engineInitSign(PrivateKey privateKey)
      throws InvalidKeyException
   {
      //
      // Initialize the signature object with the private key
      //
      digest = null;
      // The digest was cleared above, so getDigest returns null until the next operation
      // completes.
      try {
         m_Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");  // Engine
         m_Cipher.init(Cipher.ENCRYPT_MODE, privateKey);
      }
      catch (InvalidKeyException e) {
         // Key errors propagate unchanged. Other failures, such as a missing provider or padding,
         // are wrapped as InvalidKeyException.
         throw e;
      }
      catch (Exception e) {
         throw new InvalidKeyException("RSA signature failed to " +
                                       "initialize for signing: " +
                                       e.getMessage());
      }
   }


   /**
    * Overrides {@link Signature#engineInitVerify}
    */
   protected void engineInitVerify(PublicKey publicKey)
      throws InvalidKeyException
   {
      //
      // Initialize the signature object with the public key
      //
      digest = null;
      try {
         m_Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust"); // Engine
         m_Cipher.init(Cipher.DECRYPT_MODE, publicKey);
      }
      catch (InvalidKeyException e) {
         throw e;
      }
      catch (Exception e) {
         throw new InvalidKeyException("RSA signature failed to " +
                                       "initialize for verifying: " +
                                       e.getMessage());
      }
   }


   /**
    * RsaSignatureImpl constructor.
    *
    * @param digestAlgorithmId Message digest algorithm to be used
    *                          in conjunction with RSA.
    */
   protected RsaSignatureImpl(MessageDigestAlgorithmId digestAlgorithmId) {
      super(digestAlgorithmId);

      try {
         // A missing hash becomes an unchecked SecurityException because the constructor declares
         // no checked exceptions.
         if (getDigestAlgorithm().isSslCompatible())
            m_MessageDigest = getDigestAlgorithm().getMessageDigest();
      }
      catch (NoSuchAlgorithmException e) {
         throw new SecurityException("Unable to initialize signature, no hash of " +
                                     "type '" + digestAlgorithmId.getAlgorithmName() + "' available");
      }
   }
}
