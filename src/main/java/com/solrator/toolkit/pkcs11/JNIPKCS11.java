package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.util.CryptoUtils;

import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

/**
 * Thin Java facade over native PKCS#11 calls. Every public operation, and the constructor, first
 * calls SecurityEngine.assertCryptoOperationsAllowed, so no native call is reached while the
 * engine forbids crypto. Strings and arrays are handed down together with an explicit length,
 * because the native side takes the length as a separate argument.
 */
final public class JNIPKCS11
{
  //---------------------------------------------
  //  CONSTANTS
  //---------------------------------------------

  public static final int CKU_SO    = 0x00000000;
  public static final int CKU_USER  = 0x00000001;
  public static final int CKK_RSA   = 0x00000000;
  public static final int CKK_DSA   = 0x00000001;

  //---------------------------------------------
  //  ATTRIBUTES
  //---------------------------------------------
  private static int TRACE_LEVEL = 0;
  private static boolean DEBUG = false;

  /**
   * Runs once when the class loads. The PKCS#11 JNI layer is initialized before any native method
   * in this class can be called.
   */
  static
  {
    // The guard keeps a second load of this class, or a load after another class has already done
    // the setup, from initializing the native layer twice.
    if ( ! JniInitializer.isPkcs11Initialized() )
    {
      JniInitializer.initializePkcs11();
    }

    // Debugging.
    try {
        // Read in the debug trace level of the class.
        TRACE_LEVEL = Integer.getInteger("com.solrator.toolkit.pkcs11.JNIPKCS11.trace", 0);
        // Tracing is on only for a positive trace level. For example,
        // -Dcom.entrust.toolkit.pkcs11.JNIPKCS11.trace=1 turns it on, while 0, a negative value or
        // a missing property leaves it off.
        DEBUG = (0 < TRACE_LEVEL);

    } catch (Throwable e) {
        // Ignore errors while reading the system property.
    }
  }

  //---------------------------------------------
  //  PUBLIC METHODS
  //---------------------------------------------

   public void closeTemporarySessions ( long hSession )
   throws UserFatalException
   {
     // Every public entry point asserts this first, so a disallowed state fails here before any
     // native session state is touched.
     SecurityEngine.assertCryptoOperationsAllowed ();
     nativeCloseTempSessions ( hSession );
   }

   /**
    * This method declares no checked exception, unlike its neighbours, and the matching native
    * method declares none either.
    */
   public void releaseTemporarySession ( long hSession, long hTempSession )
   {
     SecurityEngine.assertCryptoOperationsAllowed ();
     nativeReleaseTempSession ( hSession, hTempSession );
   }

   public long getTemporarySession ( long hSession )
   throws UserFatalException
   {
     SecurityEngine.assertCryptoOperationsAllowed ();
     return nativeGetTempSession ( hSession );
   } 

  //-----------------------------------------------------------------------------
  // unwrapDSAPrivateKey
  //
  //
  public long unwrapDSAPrivateKey (      // returns a handle to the unwrapped private key
         long hSession,                  // IN - indicates the session
         long hUnwrappingKey,            // IN - indicates the unwrapping key
         String label,                   // IN - a label for the dsa private key
         byte[] id,                      // IN - a unique identifier for the dsa private key
         boolean canDecrypt,             // IN - indicates can be used for decryption
         boolean canSign,                // IN - indicates can be used for signing
         byte[] wrappedKey )             // IN - the dsa private key encrypted with the unwrapping key
    throws UserFatalException
  {
    // Debug tracing comes before the permission check, so a traced call is printed even when the
    // assertion then rejects it.
    printDebugMessage("unwrapDSAPrivateKey");

    SecurityEngine.assertCryptoOperationsAllowed ();

    // The key type tells the native unwrap which object to build. This method always passes
    // CKK_DSA, and the RSA variants pass CKK_RSA. A null label, id or wrappedKey throws
    // NullPointerException here, before the native call.
    return native3DESUnwrapPrivateKey (
        hSession,
        hUnwrappingKey,
        label,
        label.length(),
        CKK_DSA,
        id,
        id.length,
        canDecrypt,
        canSign,
        wrappedKey,
        wrappedKey.length );
  }

  //-----------------------------------------------------------------------------
  // unwrapRSAPrivateKey
  //
  //
  public long unwrapRSAPrivateKey (      // returns a handle to the unwrapped private key
         long hSession,                  // IN - indicates the session
         long hUnwrappingKey,            // IN - indicates the unwrapping key
         String label,                   // IN - a label for the rsa private key
         byte[] id,                      // IN - a unique identifier for the rsa private key
         boolean canDecrypt,             // IN - indicates can be used for decryption
         boolean canSign,                // IN - indicates can be used for signing
         byte[] wrappedKey )             // IN - the rsa private key encrypted with the unwrapping key
   throws UserFatalException
  {
      printDebugMessage("unwrapRSAPrivateKey");

      SecurityEngine.assertCryptoOperationsAllowed ();

      return native3DESUnwrapPrivateKey (
        hSession,
        hUnwrappingKey,
        label,
        label.length(),
        CKK_RSA,
        id,
        id.length,
        canDecrypt,
        canSign,
        wrappedKey,
        wrappedKey.length );
      }

  //-----------------------------------------------------------------------------
  // unwrapDecryptionKey
  //
  //
  public long unwrapDecryptionKey (      // returns a handle to the unwrapped decryption key
         long   hSession,                // IN - indicates the session
         long   hUnwrappingKey,          // IN - indicates the unwrapping key
         byte[] wrappedKey,              // IN - the encrypted ASN.1 encoded key
         byte[] id )                     // IN - a unique id for the extra decryption key
   throws UserFatalException
  {
      printDebugMessage("unwrapDecryptionKey");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Decryption keys are stored under the fixed label "Private Keys". The lookups
      // getAllDecryptionKeyHandles and getDecryptionKeyHandle search by this same label, so the
      // strings must stay identical.
      String label = "Private Keys";
      // The flags fix the usage to decrypt-only (canDecrypt true, canSign false), whatever the
      // caller wants.
      return native3DESUnwrapPrivateKey (
        hSession,
        hUnwrappingKey,
        label,
        label.length(),
        CKK_RSA,
        id,
        id.length,
        true,
        false,
        wrappedKey,
        wrappedKey.length );
      }  

  //-----------------------------------------------------------------------------
  // wrapKeyRSA
  //
  //
  public byte[] wrapKeyRSA (             // returns the wrapped key
         long   hSession,                // IN - indicates the session
         long   hWrappingKey,            // IN - indicates the key to wrap
         byte[] source
         ,byte[] destination
          )    
   throws UserFatalException
  {
      printDebugMessage("wrapKeyRSA");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Only the lengths of source and destination are passed along with the arrays. Neither array
      // may be null.
      return nativeRSAWrapKey (
        hSession,
        hWrappingKey,
        source,
        source.length,
        destination,
        destination.length
        );
      }  
   /**
    * Gets a 3DES key out of the device into Java. A fresh RSA key pair is made here, the device
    * wraps the key under the new public key, and the local private key unwraps it. The result is a
    * SecretKey with the algorithm "DESede".
    */
   public  SecretKey get3DESKeySecure(  
       long hSession,
       long hWrappingKey
       )
   throws UserFatalException 
   {
       printDebugMessage("get3DESKeySecure");

       SecurityEngine.assertCryptoOperationsAllowed ();

        // Declared outside the try so they are still in scope after key generation for the wrap
        // and unwrap steps.
        RSAPublicKey oRSAPubKey = null;
        RSAPrivateKey oPrivateKey= null;
       try // generate an RSA key pair
       {
            KeyPairGenerator oKeyPairGenerator = KeyPairGenerator.getInstance("RSA", "Entrust");

            // A 1024-bit modulus gives a 128-byte block that the device's RSA wrap must fill.
            oKeyPairGenerator.initialize(1024);
            KeyPair oKeyPair = oKeyPairGenerator.generateKeyPair();
            oRSAPubKey= (RSAPublicKey)oKeyPair.getPublic();
            oPrivateKey= (RSAPrivateKey)oKeyPair.getPrivate();
       }catch(Exception e)
       {
             // Any provider or generation failure is wrapped, so callers only see
             // UserFatalException.
             throw new UserFatalException("Unable to generate RSA key pair", e);
       }
        // CryptoUtils.getMagnitude gives the unsigned bytes without a sign byte. The modulus and
        // exponent are passed as the source and destination arrays of wrapKeyRSA, in that order.
        // The native call relies on this order.
        byte[] btWrappingKey = CryptoUtils.getMagnitude(oRSAPubKey.getModulus());
        byte[] btSource = CryptoUtils.getMagnitude(oRSAPubKey.getPublicExponent());

        byte[] btWrappedKey = wrapKeyRSA (
            hSession,
            hWrappingKey,
            btWrappingKey,
            btSource
            );
    
        byte[] btKey=null;
        try{
            // Decrypts with the matching private key generated above. The returned bytes become
            // the key material as they are.
            Cipher oRSACipher = Cipher.getInstance("RSA", "Entrust");

            oRSACipher.init(Cipher.DECRYPT_MODE, oPrivateKey);
            btKey = oRSACipher.doFinal(btWrappedKey);
            return new SecretKey(btKey, "DESede");
        }catch(Exception e)
        {
            // A decryption failure, for example a wrapped block that does not match the key pair,
            // is reported as a failed unwrap.
            throw new UserFatalException("Unable to unwrap the 3DES key", e);
        }
   }
   
  //-----------------------------------------------------------------------------
  // create3DESKey
  //
  //
  public long create3DESKey( long   hSession )
   throws UserFatalException
  {
      printDebugMessage("create3DESKey");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // An empty label and a zero length are passed, so the generated key carries no label.
      return nativeGenerate3DESKey ( hSession,"",0 );
  }

  //-----------------------------------------------------------------------------
  // generateDSAKeyPair
  //
  //
  public long[] generateDSAKeyPair(    // returns an array of longs holding handles to the public and private key objects
         long hSession,                // IN - indicates the session
         String label,                 // IN - the label associated with the key pair
         boolean canDecrypt,           // IN - indicates that the key pair can be used for decryption
         boolean canSign,              // IN - indicates that the key pair can be used for signing
         byte[] prime,                 // IN - the octet string representation of the prime for the DSA key
         byte[] subprime,              // IN - the octet string representation of the subprime for the DSA key
         byte[] base )                 // IN - the octet string representation of the base for the DSA key
   throws UserFatalException
  {
      printDebugMessage("generateDSAKeyPair");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // prime, subprime and base must be non-null. Their lengths are taken here and passed next to
      // each array.
      return nativeGenerateDSAKeyPair ( hSession, label, label.length(), canDecrypt, canSign, prime, prime.length, subprime, subprime.length, base, base.length );
      }

  //-----------------------------------------------------------------------------
  // GENERATERSAKEYPAIR
  //
  //
  public long[] generateRSAKeyPair(    // returns an array of longs holding handles to the public and private key objects
         long hSession,                // IN - indicates the session
         String label,                 // IN - the label associated with the key pair
         boolean canDecrypt,           // IN - indicates that the key pair can be used for decryption
         boolean canSign,              // IN - indicates that the key pair can be used for signing
         int modulusBits,              // IN - the bit length of the modulus
         byte[] publicExponent )       // IN - the octet string representation of the RSA public exponent
   throws UserFatalException
  {
      printDebugMessage("generateRSAKeyPair");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Note that the exponent comes before modulusBits in the native signature, which is the
      // reverse of the order in this method's parameters.
      return nativeGenerateRSAKeyPair ( hSession, label, label.length(), canDecrypt, canSign, publicExponent, publicExponent.length, modulusBits );
      }

  //-----------------------------------------------------------------------------
  // CREATERSADecryptionKeys
  //
  //
  public long[] createRSADecryptionKeys ( // returns an array of longs holding handles to the public and private key objects
       long   hSession,                   // IN - indicates the session
       int    modulusBits,                // IN - the bit length of the modulus
       byte[] publicExponent)             // IN - the octet string representation of the RSA public exponent
   throws UserFatalException
  {
      printDebugMessage("createRSADecryptionKeys");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Same fixed label as the decryption-key lookups use, with usage decrypt-only.
      String label = "Private Keys";
      return nativeGenerateRSAKeyPair ( hSession, label, label.length(), true, false, publicExponent, publicExponent.length, modulusBits );
      }

    //-----------------------------------------------------------------------------
    // CREATERSADecryptionKeys
    //
    //  Uses the public exponent 65537.
    //
    public long[] createRSADecryptionKeys ( // returns an array of longs holding handles to the public and private key objects
            long hSession,                  // IN - indicates the session
            int modulusBits                 // IN - the bit length of the modulus
    )
            throws UserFatalException
    {
        printDebugMessage("createRSADecryptionKeys");

        SecurityEngine.assertCryptoOperationsAllowed();

        // The big-endian bytes 0x01 0x00 0x01 give the exponent 65537 (0x010001).
        byte[] publicExponent = {0x01, 0x00, 0x01};
        String label = "Private Keys";
        return nativeGenerateRSAKeyPair(hSession, label, label.length(), true, false, publicExponent, publicExponent.length, modulusBits);
    }


  //-----------------------------------------------------------------------------
  // createDSASigningKeys
  //
  //
  public long[] createDSASigningKeys (     // returns an array of longs holding handles to the public and private key objects
         long hSession,                    // IN - indicates the session
         byte[] prime,                     // IN - the octet string representation of the prime for the DSA key
         byte[] subprime,                  // IN - the octet string representation of the subprime for the DSA key
         byte[] base )                     // IN - the octet string representation of the base for the DSA key
   throws UserFatalException
  {
      printDebugMessage("createDSASigningKeys");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Signing keys use the fixed label "Signing Key", which getSigningKeyHandle searches for.
      // The usage is fixed to sign-only.
      String label = "Signing Key";
      return nativeGenerateDSAKeyPair ( hSession, label, label.length(), false, true, prime, prime.length, subprime, subprime.length, base, base.length );
      }

  //-----------------------------------------------------------------------------
  // createDSASigningKeys
  //
  //
  public long[] createDSASigningKeys (     // returns an array of longs holding handles to the public and private key objects
         long hSession,                    // IN - indicates the session
         int sizeBits)                     // IN - the size of the key to generate in bits
   throws UserFatalException
  {
      printDebugMessage("createDSASigningKeys");

      SecurityEngine.assertCryptoOperationsAllowed ();

      String label = "Signing Key";
      // The domain parameters are built locally from sizeBits and then passed down as P, Q and G.
      DSAParams oDSAParams = new DSAParams(sizeBits);

      return nativeGenerateDSAKeyPair ( hSession, label, label.length(), false, true,
        oDSAParams.getP(), oDSAParams.getP().length,
        oDSAParams.getQ(), oDSAParams.getQ().length,
        oDSAParams.getG(), oDSAParams.getG().length );
      }

  //-----------------------------------------------------------------------------
  // CREATERSASigningKeys
  //
  //
  public long[] createRSASigningKeys( // returns an array of longs holding handles to the public and private key objects
         long hSession,               // IN - indicates the session
         int modulusBits,             // IN - the bit length of the modulus
         byte[] publicExponent)       // IN - the octet string representation of the RSA public exponent
   throws UserFatalException
  {
      printDebugMessage("createRSASigningKeys");

      SecurityEngine.assertCryptoOperationsAllowed ();

      String label = "Signing Key";
      return nativeGenerateRSAKeyPair ( hSession, label, label.length(), false, true, publicExponent, publicExponent.length, modulusBits );
      }

    //-----------------------------------------------------------------------------
    // CREATERSASigningKeys
    //
    //  Uses the public exponent 65537.
    //
    public long[] createRSASigningKeys ( // returns an array of longs holding handles to the public and private key objects
            long hSession,               // IN - indicates the session
            int modulusBits)             // IN - the bit length of the modulus
            throws UserFatalException
    {
        printDebugMessage("createRSASigningKeys");

        SecurityEngine.assertCryptoOperationsAllowed();

        // The exponent is 65537, given as the big-endian bytes 0x01 0x00 0x01.
        byte[] publicExponent = {0x01, 0x00, 0x01};
        String label = "Signing Key";
        return nativeGenerateRSAKeyPair(hSession, label, label.length(), false, true, publicExponent, publicExponent.length, modulusBits);
    }

  //-----------------------------------------------------------------------------
  // verifyFinal
  //
  //
  public boolean verifyFinal(    // returns true if the signature is valid
         long hSession,          // IN - indicates the session
         byte[] signature )      // IN - the signature
   throws UserFatalException
  {
      printDebugMessage("verifyFinal");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Ends a multi-part verification begun with verifyInit and continued with verifyUpdate on
      // the same session.
      return nativeVerifyFinal ( hSession, signature, signature.length );
      }

  //-----------------------------------------------------------------------------
  // verifyUpdate
  //
  //
  public void verifyUpdate(       // returns nothing
         long hSession,           // IN - indicates the session
         byte[] part )            // IN - the next part of the data to be added to the verification calculation
   throws UserFatalException
  {
      printDebugMessage("verifyUpdate");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Only valid between verifyInit and verifyFinal on the same session. A null part throws
      // NullPointerException.
      nativeVerifyUpdate ( hSession, part, part.length );
      }

  //-----------------------------------------------------------------------------
  // verify
  //
  //
  public boolean verify(   // returns true if the signature is valid
         long hSession,    // IN - indicates the session
         byte[] data,      // IN - the data which has already been signed
         byte[] signature )// IN - the signature
   throws UserFatalException
  {
      printDebugMessage("verify");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // A single-part verification. It also needs a prior verifyInit on the session.
     return nativeVerify ( hSession, data, data.length, signature, signature.length );
     }

  //-----------------------------------------------------------------------------
  // verifyInit
  //
  //
  public void verifyInit(      // returns nothing
         long hSession,        // IN - indicates the session
         long mechanism,       // IN - indicates how to do the signature verification
         long hKey )           // IN - indicates the key to use in the signature verification
   throws UserFatalException
  {
      printDebugMessage("verifyInit");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Has to come before verify, verifyUpdate or verifyFinal on this session. The mechanism is
      // passed through as given.
      nativeVerifyInit ( hSession, mechanism, hKey );
      }

  //-----------------------------------------------------------------------------
  // signFinal
  //
  //
  public byte[] signFinal ( // returns the signature
         long hSession )    // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("signFinal");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Ends a multi-part signature begun with signInit and continued with signUpdate.
     return nativeSignFinal ( hSession );
     }

  //-----------------------------------------------------------------------------
  // signUpdate
  //
  //
  public void signUpdate(    // returns nothing
         long hSession,      // IN - indicates the session
         byte[] part )       // IN - the next part of the data to be added to the signature
   throws UserFatalException
  {
      printDebugMessage("signUpdate");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Only valid between signInit and signFinal on the same session.
      nativeSignUpdate ( hSession, part, part.length );
      }

  //-----------------------------------------------------------------------------
  // sign
  //
  //
  public byte[] sign(  // returns the signature
         long hSession,// IN - indicates the session
         byte[] data ) // IN - the data to sign
   throws UserFatalException
  {
      printDebugMessage("sign");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // A single-part signature. It needs a prior signInit.
      return nativeSign ( hSession, data, data.length );
      }

  //-----------------------------------------------------------------------------
  // signInit
  //
  //
  public void signInit( // returns nothing
         long hSession, // IN - indicates the session
         long mechanism,// IN - indicates how to sign the data
         long hKey )    // IN - indicates the key to use in the signing operation
   throws UserFatalException
  {
      printDebugMessage("signInit");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Has to come before sign, signUpdate or signFinal on this session.
      nativeSignInit ( hSession, mechanism, hKey );
      }

  //-----------------------------------------------------------------------------
  // decryptFinal
  //
  //
  public byte[] decryptFinal( //  returns the decrypted data
         long hSession )      // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("decryptFinal");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Ends a multi-part decryption and returns any remaining plaintext.
      return nativeDecryptFinal ( hSession );
      }

  //-----------------------------------------------------------------------------
  // decryptUpdate
  //
  //
  public byte[] decryptUpdate( // returns the decrypted data
         long hSession,        // IN - indicates the session
         byte[] ciphertext )   // IN - the next part of the ciphertext to decrypt
   throws UserFatalException
  {
      printDebugMessage("decryptUpdate");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Only valid after decryptInit on the same session. It can return output for each part.
      return nativeDecryptUpdate ( hSession, ciphertext, ciphertext.length );
      }

  //-----------------------------------------------------------------------------
  // decrypt
  //
  //
  public byte[] decrypt( // returns the decrypted data
         long hSession,  // IN - indicates the session
         byte[] ciphertext )  // IN - the data to decrypt
   throws UserFatalException
  {
      printDebugMessage("decrypt");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // A single-part decryption after decryptInit.
      return nativeDecrypt ( hSession, ciphertext, ciphertext.length );
      }

  //-----------------------------------------------------------------------------
  // decryptInit
  //
  //
  public void decryptInit( // returns nothing
         long hSession,    // IN - indicates the session
         long mechanism,   // IN - indicates how the to perform the decryption
         long hKey )       // IN - indicates the key to use in the decryption
   throws UserFatalException
  {
      printDebugMessage("decryptInit");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Has to come before decrypt, decryptUpdate or decryptFinal on this session.
      nativeDecryptInit ( hSession, mechanism, hKey );
      }

  //-----------------------------------------------------------------------------
  // encryptFinal
  //
  //
  public byte[] encryptFinal( // returns encrypted data
         long hSession )      // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("encryptFinal");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Ends a multi-part encryption and returns any remaining ciphertext.
      return nativeEncryptFinal ( hSession );
      }

  //-----------------------------------------------------------------------------
  // encryptUpdate
  //
  //
  public byte[] encryptUpdate( // returns the encrypted data
         long hSession,        // IN - indicates the session
         byte[] plaintext )    // IN - the plaintext to encrypt
   throws UserFatalException
  {
      printDebugMessage("encryptUpdate");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Only valid after encryptInit on the same session.
      return nativeEncryptUpdate ( hSession, plaintext, plaintext.length );
      }

  //-----------------------------------------------------------------------------
  // encrypt
  //
  //
  public byte[] encrypt( // returns the encrypted data
         long hSession,        // IN - indicates the session
         byte[] plaintext )    // IN - the plaintext to encrypt
   throws UserFatalException
  {
     printDebugMessage("encrypt");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // A single-part encryption after encryptInit.
     return nativeEncrypt ( hSession, plaintext, plaintext.length );
     }

  //-----------------------------------------------------------------------------
  // encryptInit
  //
  //
  public void encryptInit(// returns nothing
         long hSession,    // IN - indicates the session
         long mechanism,   // IN - indicates the mechanism to use to do the encryption
         long hKey)        // IN - indicates the key to use to do the encryption
   throws UserFatalException
  {
      printDebugMessage("encryptInit");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Has to come before encrypt, encryptUpdate or encryptFinal on this session.
      nativeEncryptInit ( hSession, mechanism, hKey );
      }

  //-----------------------------------------------------------------------------
  // getPrivateKeyHandles
  //
  //
  public long[] getPrivateKeyHandles( // returns the handles of all private key objects found which match label
         long hSession,               // IN - indicates the session
         String label )               // IN - the label to compare to
   throws UserFatalException
  {
      printDebugMessage("getPrivateKeyHandles");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // A null label is allowed here. It goes down with a length of zero.
     int LABEL_LENGTH = 0;
     if ( null != label )
       {
       LABEL_LENGTH = label.length();
       }

     return nativeGetPrivateKeyObjectHandles ( hSession, label, LABEL_LENGTH );
     }

  //-----------------------------------------------------------------------------
  // getPrivateKeyHandle
  //
  //
  public long getPrivateKeyHandle( // returns the handle to the private key object with the given ID
         long hSession,            // IN - indicates the session
         byte[] id )               // IN - the ID to compare to
   throws UserFatalException
  {
      printDebugMessage("getPrivateKeyHandle");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Searches by id alone. The label is passed as null with a length of zero. A null id throws
     // here.
     return nativeGetPrivateKeyObjectHandle ( hSession, null, 0, id, id.length );
     }

  //-----------------------------------------------------------------------------
  // getPrivateKeyHandle
  //
  //
  public long getPrivateKeyHandle( // finds and returns the handle of a private key object whose label matches the given label
         long   hSession,               // IN - indicates the session
         String label )               // IN   - the label to compare to
   throws UserFatalException
  {
      printDebugMessage("getPrivateKeyHandle");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Searches by label alone. Unlike the plural lookup, a null label throws
     // NullPointerException.
     return nativeGetPrivateKeyObjectHandle ( hSession, label, label.length(), null, 0 );
     }

  //-----------------------------------------------------------------------------
  // getAllDecryptionKeyHandles
  //
  //
  public long[] getAllDecryptionKeyHandles( // returns all the private keys stored in Cryptoki that use the "Private Keys" label
         long hSession )                    // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("getAllDecryptionKeyHandles");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Same fixed label that createRSADecryptionKeys and unwrapDecryptionKey give their keys.
     String label = "Private Keys";
     return nativeGetPrivateKeyObjectHandles ( hSession, label, label.length() );
     }

  //-----------------------------------------------------------------------------
  // getDecryptionKeyHandle
  //
  //
  public long getDecryptionKeyHandle( // Returns the handle to a Cryptoki object that has the "Private Keys" label and the given id
          long hSession,              // IN - indicates the session
          byte[] id )                 // IN - the id to compare to
   throws UserFatalException
  {
      printDebugMessage("getDecryptionKeyHandle");

     SecurityEngine.assertCryptoOperationsAllowed ();

     String label = "Private Keys";
     // Matches both the fixed label and the id.
     return nativeGetPrivateKeyObjectHandle ( hSession, label, label.length(), id, id.length );
     }

  //-----------------------------------------------------------------------------
  // getOldSigningKeyHandle
  //
  //
  public long getOldSigningKeyHandle( // returns the handle to the old signing key in Cryptoki
       long hSession )                // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("getOldSigningKeyHandle");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Searches for a private key stored under this literal label.
      String label = "DELETE THIS";
      return nativeGetPrivateKeyObjectHandle ( hSession, label, label.length(), null, 0 );
      }

  //-----------------------------------------------------------------------------
  // getSigningKeyHandle
  //
  //
  public long getSigningKeyHandle( // Returns the handle to the Cryptoki object that represents the current signing key
           long hSession )         // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("getSigningKeyHandle");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Same fixed label as the key-creation methods that make signing keys.
     String label = "Signing Key";
     return nativeGetPrivateKeyObjectHandle ( hSession, label, label.length(), null, 0 );
     }

//-----------------------------------------------------------------------------
// getCertificateHandles
//
//
  public long[] getCertificateHandles( // Returns a list of handles to objects that match the label
         long hSession,                // IN - indicates the session
         boolean token,                // IN - indicates whether certificates stored on tokens should be compared with label, when non NULL
         String label )                // IN - the label to compare to
   throws UserFatalException
  {
      printDebugMessage("getCertificateHandles");

      SecurityEngine.assertCryptoOperationsAllowed ();

    // A null label is allowed and goes down with a length of zero. The token flag is passed
    // unchanged.
    int LABEL_LENGTH = 0;
    if ( null != label )
      {
      LABEL_LENGTH = label.length();
      }

    return nativeGetCertificateObjectHandles ( hSession, token, label, LABEL_LENGTH );
    }

//-----------------------------------------------------------------------------
// getCertificateHandle
//
//
  public long getCertificateHandle( // Returns the handle of the cert object
             long hSession,         // IN - indicates the session
             boolean token,         // IN - indicates whether certificates on tokens should be compared to label, when label non NULL
             String label,          // IN - the label to compare to
             byte[] id )            // IN - the ID to compare to
   throws UserFatalException
  {
      printDebugMessage("getCertificateHandle");

      SecurityEngine.assertCryptoOperationsAllowed ();

    // The label may be null, but id may not, because id.length is read without a check.
    int LABEL_LENGTH = 0;
    if ( null != label )
      {
      LABEL_LENGTH = label.length();
      }

    return nativeGetCertificateObjectHandle ( hSession, token, label, LABEL_LENGTH, id, id.length );
    }

//-----------------------------------------------------------------------------
// getCertificateHandle
//
//
  /**
   * Get the handle of a certificate object in Cryptoki by its label.
   * @param hSession The Cryptoki session.
   */
  public long getCertificateHandle( // Returns the handle of the cert object
       long hSession,               // IN - indicates the session
       boolean token,               // IN - whether certificates on tokens should be compared to label, when label non NULL
       String label )               // IN - the label to compare to
   throws UserFatalException
  {
      printDebugMessage("getCertificateHandle");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Searches by label alone. A null label throws here.
     return nativeGetCertificateObjectHandle ( hSession, token, label, label.length(), null, 0 );
     }

//-----------------------------------------------------------------------------
// getDataObjectHandles
//
//
  public long[] getDataObjectHandles( // Returns a list of handles of data objects that match the label
         long hSession,               // IN - indicates the session
         String label )               // IN - the label to compare to
   throws UserFatalException
  {
      printDebugMessage("getDataObjectHandles");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // A null label is allowed and goes down with a length of zero.
     int LABEL_LENGTH = 0;
     if ( null != label )
       {
       LABEL_LENGTH = label.length();
       }

     return nativeGetDataObjectHandles ( hSession, label, LABEL_LENGTH );
     }

//-----------------------------------------------------------------------------
// getDataObjectHandles
//
//
  /**
   * Get an array of handles of the data objects in Cryptoki that match the label.
   * @param hSession The Cryptoki session.
   * @param token The token to search of the data objects
   * @param label The label of the objects to retrieve.
   */
  public long[] getDataObjectHandles( // Returns a list of handles of data objects that match the label
         long hSession,               // IN - indicates the session
         boolean token,               // IN - token
         String label )               // IN - the label to compare to
   throws UserFatalException
  {
      printDebugMessage("getDataObjectHandles");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // This overload reads label.length() without a check, so the label must not be null.
     return nativeGetDataObjectHandles ( hSession, token, label, label.length() );
     }

//-----------------------------------------------------------------------------
// getDataObjectHandle
//
//
  /**
   * Get the handle of a data object in Cryptoki.
   * @param hSession The Cryptoki session.
   * @param token The token to search for the data objects
   * @param label The label of the object.
   */
  public long getDataObjectHandle( // Returns a handle to the data object if one matching the label is found.
         long hSession,            // IN - indicates the session
         boolean token,            // IN - token
         String label )            // IN - the label to compare to
   throws UserFatalException
  {
      printDebugMessage("getDataObjectHandle");

      SecurityEngine.assertCryptoOperationsAllowed ();

     return nativeGetDataObjectHandle ( hSession, token, label, label.length() );
     }

//-----------------------------------------------------------------------------
// getByteArrayHandle
//
//
  /**
   * Get the handle of a byte array data object in Cryptoki.
   * @param hSession The Cryptoki session.
   * @param token The token to search of the data objects
   * @param label The label of the data object.
   */
  public long getByteArrayHandle( // Returns a handle to the data object if one matching the label is found.
       long hSession,             // IN - indicates the session
       boolean token,             // IN - token
       String label )             // IN - the label to compare to
   throws UserFatalException
  {
      printDebugMessage("getByteArrayHandle");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Uses the same native lookup as getDataObjectHandle and getStringHandle. The name of the
     // method does not affect the search.
     return nativeGetDataObjectHandle ( hSession, token, label, label.length() );
     }

//-----------------------------------------------------------------------------
// getStringHandle
//
//
  /**
   * Get the handle of a string data object in Cryptoki.
   * @param hSession The Cryptoki session.
   * @param token The token to search of the data objects
   * @param label The label of the data object.
   */
  public long getStringHandle( // Returns a handle to the data object if one matching the label is found.
       long hSession,          // IN - indicates the session
       boolean token,          // IN - token
       String label )          // IN - the label to compare to
   throws UserFatalException
  {
      printDebugMessage("getStringHandle");

      SecurityEngine.assertCryptoOperationsAllowed ();

     return nativeGetDataObjectHandle ( hSession, token, label, label.length() );
     }

//-----------------------------------------------------------------------------
// getAllObjectHandles
//
//
  public long[] getAllObjectHandles( // Returns a list of all the handles to objects owned by the module
       long hSession )               // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("getAllObjectHandles");

      SecurityEngine.assertCryptoOperationsAllowed ();

     return nativeGetAllObjectHandles ( hSession );
     }

//-----------------------------------------------------------------------------
// setKeyID
//
//
  public void setKeyID(         // This method sets the ID attribute of an object with the given handle
       long hSession,           // IN - indicates the session
       long handle,             // IN - the handle to the object that will have the ID set
       String id )              // IN - the ID
   throws UserFatalException
  {
      printDebugMessage("setKeyID");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // String.getBytes() uses the platform default charset, so the stored id can differ between
     // platforms for non-ASCII input.
     byte[] bytes = id.getBytes();
     nativeSetIdAttribute ( hSession, handle, bytes, bytes.length );
     }

//-----------------------------------------------------------------------------
// setNewLabel
//
//
  public void setNewLabel(   // This method sets the LABEL attribute of an object with the given handle
       long hSession,        // IN - indicates the session
       long handle,          // IN - the handle to the object that will have the label reset
       String label )        // IN - the new label
   throws UserFatalException
  {
      printDebugMessage("setNewLabel");

      SecurityEngine.assertCryptoOperationsAllowed ();

     nativeSetLabelAttribute ( hSession, handle, label, label.length() );
     }

//-----------------------------------------------------------------------------
// getDSAPublicKeyY
//
//
  public byte[] getDSAPublicKeyY( // Returns the Y value of a DSA public key object
       long hSession,             // IN - indicates the session
       long handle )              // IN - the handle to the DSA public key object
   throws UserFatalException
  {
      printDebugMessage("getDSAPublicKeyY");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Reads the generic value attribute of the object. The same native call is used by
     // getCertificate and getByteArrayObject.
     return nativeGetValueAttribute ( hSession, handle );
     }

//-----------------------------------------------------------------------------
// getRSAPublicKeyPublicExp
//
//
  public byte[] getRSAPublicKeyPublicExp(  // Returns the public exponent of an RSA public key object
       long hSession,                      // IN - indicates the session
       long handle )                       // IN - the handle to the RSA public key object
   throws UserFatalException
  {
      printDebugMessage("getRSAPublicKeyPublicExp");

      SecurityEngine.assertCryptoOperationsAllowed ();

     return nativeGetPublicExponentAttribute ( hSession, handle );
     }

//-----------------------------------------------------------------------------
// getRSAPublicKeyModulus
//
//
  public byte[] getRSAPublicKeyModulus( // Returns the modulus value of an RSA public key object
       long hSession,                   // IN - indicates the session
       long handle )                    // IN - the handle to the RSA public key object
   throws UserFatalException
  {
      printDebugMessage("getRSAPublicKeyModulus");

      SecurityEngine.assertCryptoOperationsAllowed ();

     return nativeGetModulusAttribute ( hSession, handle );
     }

//-----------------------------------------------------------------------------
// getSigningKeyType
//
//
  /**
   * Returns the key type of the private key object stored in the Cryptoki module as the signing key.
   * @param hSession The Cryptoki session.
   * @param handle The handle of the private key object stored in Cryptoki layer as the Signing key
   * @return int The key type of the reference.
   */
  public int getSigningKeyType( // returns the identifying type of the private object, whether it is DSA or RSA
       long hSession,           // IN - indicates the session
       long handle )            //   the handle of the private key object
   throws UserFatalException
  {
      printDebugMessage("getSigningKeyType");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Returns the raw key type. Compare it with CKK_RSA and CKK_DSA.
     return nativeGetKeyTypeAttribute ( hSession, handle );
     }

//-----------------------------------------------------------------------------
// getKeyType
//
//
  /**
   * Returns the key type of a key object stored in the Cryptoki module.
   * @param hSession The Cryptoki session.
   * @param handle The handle of the key object stored in Cryptoki layer
   * @return int The key type of the reference.
   */
  public int getKeyType( // returns the identifying type of the private key object whether it is DSA or RSA
       long hSession,    // IN - indicates the session
       long handle )     // IN - the handle of the private key object
   throws UserFatalException
  {
      printDebugMessage("getKeyType");

      SecurityEngine.assertCryptoOperationsAllowed ();

     return nativeGetKeyTypeAttribute ( hSession, handle );
     }

//-----------------------------------------------------------------------------
// getKeyID
//
//
  /**
   * Returns the Key ID of a key object stored in the Cryptoki module.
   * @param hSession The Cryptoki session.
   * @param handle The handle of the key object stored in Cryptoki layer
   * @return String The Key ID.
   */
  public String getKeyID( // Returns the string representation whose value is the CKA_ID attribute of a key object.
       long hSession,     // IN - indicates the session
       long handle )      // IN - the handle of the key object
   throws UserFatalException
  {
      printDebugMessage("getKeyID");
      SecurityEngine.assertCryptoOperationsAllowed ();

      // The id bytes are turned into a String by Util.toASCIIString.
      return Util.toASCIIString(nativeGetIdAttribute ( hSession, handle ));
  }

//-----------------------------------------------------------------------------
// getLabel
//
//
  public String getLabel( // Return the CKA_LABEL attribute of an object
       long hSession,     // IN - indicates the session
       long handle )      // IN - the handle to the object
   throws UserFatalException
  {
      printDebugMessage("getLabel");

      SecurityEngine.assertCryptoOperationsAllowed ();

      return nativeGetLabelAttribute ( hSession, handle );
      }

//-----------------------------------------------------------------------------
// getCertificate
//
//
  /**
   * Get the encoded certificate held by a certificate object in Cryptoki.
   * @param hSession The Cryptoki session.
   * @param handle The handle of the certificate object.
   */
  public byte[] getCertificate( // Returns the array of byte for the encoded certificate for a given handle
        long hSession,               // IN - indicates the session
        long handle )                // IN - the handle to the certificate object in Cryptoki
   throws UserFatalException
  {
      printDebugMessage("getCertificate");

      SecurityEngine.assertCryptoOperationsAllowed ();

    return nativeGetValueAttribute ( hSession, handle );
    }

//-----------------------------------------------------------------------------
// getByteArrayObject
//
//
  /**
   * Get the value of a data object in Cryptoki as a byte array.
   * @param hSession The Cryptoki session.
   * @param handle The handle of the object in Cryptoki.
   */
  public byte[] getByteArrayObject( // Returns the data  that corresponds to the CKA_VALUE attribute for a given handle
    long hSession,                  // IN - indicates the session
    long handle )                   //   the handle to the data object in Cryptoki
   throws UserFatalException
  {
    printDebugMessage("getByteArrayObject");

    SecurityEngine.assertCryptoOperationsAllowed ();

    return nativeGetValueAttribute ( hSession, handle );
    }

//-----------------------------------------------------------------------------
// getStringObject
//
//
  /**
   * Get the value of a data object in Cryptoki as a string.
   * @param hSession The Cryptoki session.
   * @param handle The handle of the object in Cryptoki.
   */
  public String getStringObject( // Returns the data  that corresponds to the CKA_VALUE attribute for a given handle
        long hSession,           // IN - indicates the session
        long handle )            // IN - the handle to the data object in Cryptoki
   throws UserFatalException
  {
      printDebugMessage("getStringObject");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Unlike getByteArrayObject, the value attribute comes back from the native side already as a
     // String.
     return nativeGetValueAttributeAsString ( hSession, handle );
     }

//-----------------------------------------------------------------------------
// destroyObject
//
//
  public void destroyObject( // destroys a certificate or data object
       long hSession,        // IN - indicates the session
       long handle )         // IN - the handle to the object
   throws UserFatalException
  {
      printDebugMessage("destroyObject");

      SecurityEngine.assertCryptoOperationsAllowed ();

     nativeDestroyObject ( hSession, handle );
     }

  //-----------------------------------------------------------------------------
  // setDSAPrivateKeySecure
  //
  //
  public long setDSAPrivateKeySecure ( // returns a handle to the private key that has been secured in Cryptoki
        long hSession,                 // IN - indicates the session
        long hUnwrappingKey,           // IN - indicates the unwrapping key
        SecretKey secretKey,           // IN - indicates the 3DES key to secure the DSA private key
        String label,                  // IN - the label associated with the private key
        byte[] id,                     // IN - the ID associated with the private key
        boolean canDecrypt,            // IN - indicates that the objects can be used to decrypt data
        boolean canSign,               // IN - indicates that the objects can be used to sign data
        byte[] clearKey)               // IN - the array of bytes that represent the private key in a DER encoded structure
   throws UserFatalException
  {
      printDebugMessage("setDSAPrivateKeySecure");

      SecurityEngine.assertCryptoOperationsAllowed ();

    // Encrypt the array of bytes that make up the private key. When using JNI, keep the encryption
      // algorithm in the JCE routines
      byte[] wrappedKey = null;
    // Any cipher or key failure is rewrapped as UserFatalException, so no plain copy of the key is
    // stored.
    try {
        Cipher oDESCipher = Cipher.getInstance ( "3DES/CBC/PKCS5Padding", "Entrust" );

        // new IvParameterSpec() with no arguments is used on both sides. The native unwrap must
        // expect the same IV and PKCS5 padding.
        oDESCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec());
        wrappedKey = oDESCipher.doFinal(clearKey);
        } catch(Exception e)
        {
              throw new UserFatalException("Unable to wrap the DSA private key", e);
        }

    // The wrapped key is stored with the label, id and usage flags the caller gave.
    return unwrapDSAPrivateKey ( hSession, hUnwrappingKey, label, id, canDecrypt, canSign, wrappedKey );
    }

//-----------------------------------------------------------------------------
// setRSAPrivateKeySecure
//
//
  public long setRSAPrivateKeySecure ( // returns a handle to the private key that has been secured in Cryptoki
       long hSession,                  // IN - indicates the session
       long hUnwrappingKey,            // IN - indicates the unwrapping key
       SecretKey secretKey,            // IN - indicates the 3DES key to secure the RSA private key
       String label,                   // IN - the label associated with the private key
       byte[] id,                      // IN - the ID associated with the private key
       boolean canDecrypt,             // IN - indicates that the objects can be used to decrypt data
       boolean canSign,                // IN - indicates that the objects can be used to sign data
       byte[] clearKey)               //IN - the array of bytes that represent the private key in a DER encoded structure
   throws UserFatalException
  {
      printDebugMessage("setRSAPrivateKeySecure");

       SecurityEngine.assertCryptoOperationsAllowed ();

      // Encrypt the array of bytes that make up the private key. When using JNI, keep the encryption
      // algorithm in the JCE routines
      byte[] wrappedKey=null;
      try{
           // The same "3DES/CBC/PKCS5Padding" scheme as the DSA method. The two have to stay
           // matched with the native unwrap.
           Cipher oDESCipher = Cipher.getInstance ( "3DES/CBC/PKCS5Padding", "Entrust" );

           oDESCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec());
            wrappedKey = oDESCipher.doFinal(clearKey);
        } catch(Exception e)
        {
              throw new UserFatalException("Unable to wrap the RSA private key", e);
        }

    // Stored through unwrapRSAPrivateKey with the caller's label, id and usage.
    return unwrapRSAPrivateKey ( hSession, hUnwrappingKey, label, id, canDecrypt, canSign, wrappedKey );
    }

//-----------------------------------------------------------------------------
// addDecryptionKeySecure
//
//
  public long addDecryptionKeySecure ( // returns a handle to the private key that has been secured in Cryptoki
       long hSession,                  // IN - indicates the session
       SecretKey secretKey,            // IN - indicates the 3DES key to secure the RSA private key
       long hUnwrappingKey,            // IN - indicates the unwrapping key
       byte[] clearKey,                // IN - the array of bytes that represent the private key in a DER encoded structure
       byte[] id )                     // IN - the ID associated with the private key
   throws UserFatalException
  {
      printDebugMessage("addDecryptionKeySecure");

       SecurityEngine.assertCryptoOperationsAllowed ();

      // Encrypt the array of bytes that make up the private key. When using JNI, keep the encryption
      // algorithm in the JCE routines
      byte[] wrappedKey = null;
      try{
           // Uses the name "DESede" rather than "3DES". Both are passed to the same provider.
           Cipher oDESCipher = Cipher.getInstance ( "DESede/CBC/PKCS5Padding", "Entrust" );

           oDESCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec());
            wrappedKey = oDESCipher.doFinal(clearKey);
        } catch(Exception e)
        {
              throw new UserFatalException("Unable to wrap the decryption key", e);
        }
    // Stored with the fixed "Private Keys" label, decrypt-only.
    return unwrapDecryptionKey ( hSession, hUnwrappingKey, wrappedKey, id );
    }

//-----------------------------------------------------------------------------
// setDSAPrivateKey
//
//
  public long setDSAPrivateKey( // returns a handle to the private key committed to the Cryptoki
       long hSession,           // IN - indicates the session
       String label,            // IN - the label associated with the private key
       byte[] id,               // IN - the ID associated with the private key
       boolean canDecrypt,      // IN - indicates that the objects can be used to decrypt data
       boolean canSign,         // IN - indicates that the objects can be used to sign data
       byte[] prime,            // IN - the octet string representation of the prime for the DSA key
       byte[] subprime,         // IN - the octet string representation of the subprime for the DSA key
       byte[] base,             // IN - the octet string representation of the base for the DSA key
       byte[] value)            // IN - the octet string representation of the x value of the private key
   throws UserFatalException
  {
      printDebugMessage("setDSAPrivateKey");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Refused in FIPS mode, because the key material would reach the device in plaintext. The
      // *Secure methods are the wrapped path instead.
      if(SecurityEngine.isInFIPSMode())
          throw new java.lang.SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to a Cryptoki device in plaintext format");

      // Every array must be non-null. Each one is passed with its length.
      return nativeCreateDSAPrivateKeyObject (
         hSession,
         label,
         label.length(),
         id,
         id.length,
         canDecrypt,
         canSign,
         prime,
         prime.length,
         subprime,
         subprime.length,
         base,
         base.length,
         value,
         value.length );
      }

  //-----------------------------------------------------------------------------
  // setRSAPrivateKey
  //
  //
  public long setRSAPrivateKey( // returns a handle to the private key committed to the Cryptoki
         long   hSession,       // IN - indicates the session
         String label,          // IN - the label associated with the private key
         byte[] id,             // IN - the ID associated with the private key
         boolean canDecrypt,    // IN - indicates that the objects can be used to decrypt data
         boolean canSign,       // IN - indicates that the objects can be used to sign data
         byte[] modulus,        // IN - the byte array of the modulus n
         byte[] publicExponent, // IN - the byte array of the public exponent
         byte[] privateExponent,// IN - the byte array of the private exponent
         byte[] prime1,
         // IN - the byte array of the first prime factor, p
         byte[] prime2,
         // IN - the byte array of the second prime factor, q
         byte[] exponent1,
         // IN - the byte array of the first factor CRT exponent
         byte[] exponent2,
         // IN - the byte array of the second factor CRT exponent
         byte[] coefficient  )
         // IN - The CRT coefficient (u) = 1/p mod q
    throws UserFatalException
  {
      printDebugMessage("setRSAPrivateKey");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Plaintext transfer of a private key is refused in FIPS mode.
      if(SecurityEngine.isInFIPSMode())
          throw new java.lang.SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to a Cryptoki device in plaintext format");

      // The CRT values exponent1, exponent2 and coefficient go into the native slots named
      // coefficient1 to coefficient3, in that order.
      return nativeCreateRSAPrivateKeyObject (
         hSession,
         label,
         label.length(),
         id,
         id.length,
         canDecrypt,
         canSign,
         modulus,
         modulus.length,
         publicExponent,
         publicExponent.length,
         privateExponent,
         privateExponent.length,
         prime1,
         prime1.length,
         prime2,
         prime2.length,
         exponent1,
         exponent1.length,
         exponent2,
         exponent2.length,
         coefficient,
         coefficient.length );

       }

//-----------------------------------------------------------------------------
// addDecryptionKey
//
//
  public long addDecryptionKey ( // returns a handle to the private key committed to the Cryptoki
         long hSession,            // IN - indicates the session
         byte[] id,                // IN - the ID associated with the private key
         byte[] modulus,           // IN - the byte array of the modulus n
         byte[] publicExponent,    // IN - the byte array of the public exponent
         byte[] privateExponent,   // IN - the byte array of the private exponent
         byte[] prime1,            // IN - the byte array of the first prime factor, p
         byte[] prime2,            // IN - the byte array of the second prime factor, q
         byte[] exponent1,         // IN - the byte array of the first factor CRT exponent
         byte[] exponent2,         // IN - the byte array of the second factor CRT exponent
         byte[] coefficient )      // IN - The CRT coefficient (u) = 1/p mod q
   throws UserFatalException
  {
       printDebugMessage("addDecryptionKey");

       SecurityEngine.assertCryptoOperationsAllowed ();

       // Plaintext transfer of a private key is refused in FIPS mode.
       if(SecurityEngine.isInFIPSMode())
           throw new java.lang.SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to a Cryptoki device in plaintext format");

       // Stored under the label that the decryption lookups search for, decrypt-only.
       String label = "Private Keys";

       return nativeCreateRSAPrivateKeyObject (
            hSession,
            label,
            label.length(),
            id,
            id.length,
            true,
            false,
            modulus,
            modulus.length,
            publicExponent,
            publicExponent.length,
            privateExponent,
            privateExponent.length,
            prime1,
            prime1.length,
            prime2,
            prime2.length,
            exponent1,
            exponent1.length,
            exponent2,
            exponent2.length,
            coefficient,
            coefficient.length );

       }

//-----------------------------------------------------------------------------
// setDSASigningKey
//
//
  public long setDSASigningKey( // install a DSA private key in Cryptoki and returns a handle to the private key object
             long hSession,     // IN - indicates the session
         byte[] prime,          // IN - the prime for the DSA private key
         byte[] subprime,       // IN - the subprime for the DSA private key
         byte[] base,           // IN - the base for the DSA private key
         byte[] value)          // IN - the value of the x for the DSA private key
   throws UserFatalException
  {
      printDebugMessage("setDSASigningKey");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Plaintext transfer of a private key is refused in FIPS mode.
      if(SecurityEngine.isInFIPSMode())
          throw new java.lang.SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to a Cryptoki device in plaintext format");

      // No id is given (null and zero). The key is found afterwards by the "Signing Key" label.
      String label = "Signing Key";

      return nativeCreateDSAPrivateKeyObject (
         hSession,
         label,
         label.length(),
         null,
         0,
         false,
         true,
         prime,
         prime.length,
         subprime,
         subprime.length,
         base,
         base.length,
         value,
         value.length );

       }

//-----------------------------------------------------------------------------
// setRSASigningKey
//
//
  public long setRSASigningKey(   // install an RSA private key in Cryptoki and returns a handle to the private key object
         long    hSession,        // IN - indicates the session
         byte[] modulus,          // IN - the byte array of the modulus n
         byte[] publicExponent,   // IN - the byte array of the public exponent
         byte[] privateExponent,  // IN - the byte array of the private exponent
         byte[] prime1,           // IN - the byte array of the first prime factor, p
         byte[] prime2,           // IN - the byte array of the second prime factor, q
         byte[] exponent1,        // IN - the byte array of the first factor CRT exponent
         byte[] exponent2,        // IN - the byte array of the second factor CRT exponent
         byte[] coefficient )     // IN - The CRT coefficient (u) = 1/p mod q
    throws UserFatalException
  {
      printDebugMessage("setRSASigningKey");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // Plaintext transfer of a private key is refused in FIPS mode.
      if(SecurityEngine.isInFIPSMode())
          throw new java.lang.SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to a Cryptoki device in plaintext format");

      // No id is given. The key is found afterwards by the "Signing Key" label.
      String label = "Signing Key";

      return nativeCreateRSAPrivateKeyObject (
         hSession,
         label,
         label.length(),
         null,
         0,
         false,
         true,
         modulus,
         modulus.length,
         publicExponent,
         publicExponent.length,
         privateExponent,
         privateExponent.length,
         prime1,
         prime1.length,
         prime2,
         prime2.length,
         exponent1,
         exponent1.length,
         exponent2,
         exponent2.length,
         coefficient,
         coefficient.length );

       }

//-----------------------------------------------------------------------------
// setCertificate
//
//
  public long setCertificate( // Returns a handle to certificate object saved in Cryptoki
         long hSession,       // IN - indicates the session
         boolean token,
         // IN - indicates the object is to be saved on a token
         boolean privateObject,
         // IN - indicates a private object
         boolean trusted,     // IN - not used
         String label,        // IN - the label for the object
         byte[] subject,      // the DER encoding of the subject name
         byte[] id,           // IN - the ID assigned to the certificate object
         byte[] issuer,       // the DER encoding of the issuer name
         byte[] serialNumber, // IN - the DER encoded serial number of the certificate
         byte[] value )       // IN - the DER encoding of the certificate
   throws UserFatalException
  {
      printDebugMessage("setCertificate");

      SecurityEngine.assertCryptoOperationsAllowed ();

    // The trusted argument is never forwarded. All arrays must be non-null.
    return nativeCreateCertificateObject ( hSession, token, privateObject, label, label.length(), subject, subject.length, id, id.length, issuer, issuer.length, serialNumber, serialNumber.length, value, value.length );
    }

  //-----------------------------------------------------------------------------
  // setCertificate
  //
  //
  public long setCertificate( // Returns a handle to certificate object saved in Cryptoki
         long hSession,                 // IN - indicates the session
         boolean privateObject, // IN - whether it is a private object
         String label,                  // IN - the label for the object
         byte[] id,                     // IN - passed as the subject of the certificate object
         byte[] value ) // IN - the DER encoding of the certificate
   throws UserFatalException
  {
      printDebugMessage("setCertificate");

      SecurityEngine.assertCryptoOperationsAllowed ();

      // The id array is placed in the subject slot of the native call, and the id slot gets null.
      // The object is always created on the token.
      return nativeCreateCertificateObject ( hSession, true, privateObject, label, label.length(), id, id.length, null, 0, null, 0, null, 0, value, value.length );
      }

//-----------------------------------------------------------------------------
// setCertificate
//
//
  public long setCertificate( // Returns a handle to certificate object saved in Cryptoki
         long hSession,                 // IN - indicates the session
         boolean privateObject, // IN - whether it is a private or public object
         String label,                  // IN - the label for the object
         byte[] id,                     // IN - the ID assigned to the certificate object, may be null
         X509Certificate certificate)   // IN - the certificate
   throws UserFatalException
  {
      printDebugMessage("setCertificate");

      SecurityEngine.assertCryptoOperationsAllowed ();

       // Get the DER encoded subject name.
       byte[] subject = ((Name)certificate.getSubjectDN()).getEncoded();

       // The id may be null. It is then passed with a length of zero.
       int ID_LENGTH = 0;
       if ( null != id )
       {
         ID_LENGTH = id.length;
       }

       // Get the byte array of the whole certificate.
       byte[] value = null;

       // Encoding failures are wrapped as UserFatalException. The subject is DER encoded before
       // this through a cast to Name, which needs the subject DN to be a Name.
       try
       {
         value  = certificate.getEncoded();
       } catch (Exception e)
       {
         throw new UserFatalException("Unable to DER encode the certificate", e);
       }

      // Issuer and serial number are not stored, only the subject, id and full encoding.
      return nativeCreateCertificateObject ( hSession, true, privateObject, label, label.length(), subject, subject.length, id, ID_LENGTH, null, 0, null, 0, value, value.length );
    }

//-----------------------------------------------------------------------------
// setCertificate
//
//
  public long setCertificate( // Returns a handle to certificate object saved in Cryptoki
         long hSession,                 // IN - indicates the session
         boolean privateObject, // IN - whether it is a private or public object
         String label,                  // IN - the label for the object
         X509Certificate certificate)   // IN - the certificate
   throws UserFatalException
  {
      printDebugMessage("setCertificate");

      SecurityEngine.assertCryptoOperationsAllowed ();

       // Get the DER encoded subject name.
       byte[] subject = ((Name)certificate.getSubjectDN()).getEncoded();

       // Get the byte array of the whole certificate.
       byte[] value = null;

       try
       {
         value  = certificate.getEncoded();
       } catch (Exception e)
       {
         throw new UserFatalException("Unable to DER encode the certificate", e);
       }

        // Same as the overload above, without an id.
        return nativeCreateCertificateObject ( hSession, true, privateObject, label, label.length(), subject, subject.length, null, 0, null, 0, null, 0, value, value.length );
      }

   
//-----------------------------------------------------------------------------
// setByteArrayObject
//
//
  public long setByteArrayObject( // Returns a handle to data object saved in Cryptoki
       long hSession,             // IN - indicates the session
       boolean token,             // IN - should the object be token object
       String label,              // IN - the label for the object
       String application,        // IN - the application with which this object is associated
       byte[] value )             // IN - the array of bytes to store
   throws UserFatalException
  {
      printDebugMessage("setByteArrayObject");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Both label and application must be non-null.
     return nativeCreateDataObject ( hSession, token, label, label.length(), application, application.length(), value, value.length );
     }

//-----------------------------------------------------------------------------
// setByteArrayObject
//
//
  public long setByteArrayObject( // Returns a handle to data object saved in Cryptoki
       long hSession,             // IN - indicates the session
       boolean token,             // IN - should the object be token object
       String label,              // IN - the label for the object
       byte[] value )             // IN - the array of bytes to store
   throws UserFatalException
  {
      printDebugMessage("setByteArrayObject");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // Stored without an application value.
     return nativeCreateDataObject ( hSession, token, label, label.length(), null, 0, value, value.length );
     }

//-----------------------------------------------------------------------------
// setIntObject
//
//
  public long setIntObject( // Returns a handle to data object saved in Cryptoki
       long hSession,       // IN - indicates the session
       boolean token,       // IN - should the object be token object
       String label,        // IN - the label for the object
       int value )          // IN - the int to store
   throws UserFatalException
  {
      printDebugMessage("setIntObject");

      SecurityEngine.assertCryptoOperationsAllowed ();

     return nativeCreateDataObject ( hSession, token, label, label.length(), value );
     }

//-----------------------------------------------------------------------------
// setStringObject
//
//
  public long setStringObject( // Returns a handle to data object saved in Cryptoki
       long hSession,          // IN - indicates the session
       boolean token,          // IN - should the object be token object
       String label,           // IN - the label for the object
       String application,     // IN - the associated application
       String value )          // IN - the string to store
   throws UserFatalException
  {
      printDebugMessage("setStringObject");

      SecurityEngine.assertCryptoOperationsAllowed ();

     // The application may be null. It is then passed with a length of zero.
     int APPLICATION_LENGTH = 0;
     if ( null != application )
       {
       APPLICATION_LENGTH = application.length();
       }
     // The length is given in chars (value.length()), not in encoded bytes.
     return nativeCreateDataObject ( hSession, token, label, label.length(), application, APPLICATION_LENGTH, value, value.length() );
     }

//-----------------------------------------------------------------------------
// setStringObject
//
//
  public long setStringObject( // Returns a handle to data object saved in Cryptoki
       long hSession,          // IN - indicates the session
       boolean token,          // IN - should the object be token object
       String label,           // IN - the label for the object
       String value )          // IN - the string to store
   throws UserFatalException
  {
      printDebugMessage("setStringObject");

      SecurityEngine.assertCryptoOperationsAllowed ();

     return nativeCreateDataObject ( hSession, token, label, label.length(), null, 0, value, value.length() );
     }

//-----------------------------------------------------------------------------
// logout
//
//
  public void logout( // logs out the user of the session
         long hSession )            // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("logout");

      SecurityEngine.assertCryptoOperationsAllowed ();

    nativeLogout ( hSession );
    }

//-----------------------------------------------------------------------------
// login
//
//
  public void login( // login the selected user type for the PIN
         long hSession,        // IN - indicates the session
         int userType,        // IN - indicates if the user is administrator or a regular user
         String pin )         // IN - the pin of the user
         throws UserAlreadyLoggedInException, UserFatalException
  {
      printDebugMessage("login");

      SecurityEngine.assertCryptoOperationsAllowed ();

    // A null PIN is allowed and goes down with a length of zero. The native side can throw
    // UserAlreadyLoggedInException.
    int PIN_LENGTH = 0;
    if ( null != pin )
      {
      PIN_LENGTH = pin.length();
      }

    nativeLogin ( hSession, userType, pin, PIN_LENGTH );
    }

//-----------------------------------------------------------------------------
// getSessionInfo
//
//
  public SessionInfo getSessionInfo(
       long hSession )  // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("getSessionInfo");

      SecurityEngine.assertCryptoOperationsAllowed ();

    // The native call fills the new object, which is then returned.
    SessionInfo sessionInfo = new SessionInfo();
    nativeGetSessionInfo ( hSession, sessionInfo );
    return sessionInfo;
    }

//-----------------------------------------------------------------------------
// closeAllSessions
//
//
  public void closeAllSessions(
         long hSession )  // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("closeAllSessions");

      SecurityEngine.assertCryptoOperationsAllowed ();

    // The argument is passed to a native parameter named slotID, even though it is called hSession
    // here.
    nativeCloseAllSessions ( hSession );
    }

//-----------------------------------------------------------------------------
// closeSession
//
//
  public void closeSession( // close the session
         long hSession )    // IN - indicates the session
   throws UserFatalException
  {
      printDebugMessage("closeSession");

      SecurityEngine.assertCryptoOperationsAllowed ();

     nativeCloseSession ( hSession );
     }

//-----------------------------------------------------------------------------
// openSession
//
//
  public long openSession( // Returns the handle of the newly created session
       long slotID,        // IN - identification of the slot that will have a Cryptoki session opened
       boolean rw )        // IN - true means the session is read-write, false is read-only
   throws UserFatalException
  {
      printDebugMessage("openSession");

      SecurityEngine.assertCryptoOperationsAllowed ();

     return nativeOpenSession ( slotID, rw );
     }

//-----------------------------------------------------------------------------
// setPin
//
//
  public void setPin( // changes the password of a user
         long hSession,       // IN - indicates the session
         String oldPin,       // IN - the current pin
         String newPin )      // IN - the new PIN
   throws UserFatalException
  {
      printDebugMessage("setPin");

       SecurityEngine.assertCryptoOperationsAllowed ();

    // Either PIN may be null. Each is then passed with a length of zero.
    int OLD_PIN_LENGTH = 0;
    int NEW_PIN_LENGTH = 0;
    if ( null != oldPin )
      {
      OLD_PIN_LENGTH = oldPin.length();
      }
    if ( null != newPin )
      {
      NEW_PIN_LENGTH = newPin.length();
      }

    nativeSetPin ( hSession, oldPin, OLD_PIN_LENGTH, newPin, NEW_PIN_LENGTH );
    }

//-----------------------------------------------------------------------------
// initPin
//
//
  public void initPin(// This method sets the pin of the Cryptoki user with the CKU_USER identifier
         long hSession,       // IN - indicates the session
         String pin )         // IN - the new user pin
   throws UserFatalException
  {
      printDebugMessage("initPin");

      SecurityEngine.assertCryptoOperationsAllowed ();

    int PIN_LENGTH = 0;
    if ( null != pin )
      {
      PIN_LENGTH = pin.length();
      }

    nativeInitPin ( hSession, pin, PIN_LENGTH );
    }

//-----------------------------------------------------------------------------
// initToken
//
//
  public void initToken( // This method initializes the token with the SO PIN and label
         long   hSlot,   // IN - identification of the inactive slot whose token needs to be initialized
         String soPin,   // IN - indicates the SO user pin of the token
         String label )  // IN - the label of the token
         throws UserFatalException
  {
      printDebugMessage("initToken");

      SecurityEngine.assertCryptoOperationsAllowed ();

    int PIN_LENGTH = 0;
    if ( null != soPin )
      {
      PIN_LENGTH = soPin.length();
      }

    // A null soPin is allowed, but a null label throws here.
    nativeInitToken ( hSlot, soPin, PIN_LENGTH , label, label.length() );
    }

//-----------------------------------------------------------------------------
// getMechanismInfo
//
//
  public MechanismInfo getMechanismInfo(
         long hSlot,     // IN - the ID of the slot
         long mechanism ) // IN - the type of mechanism
    throws UserFatalException
  {
      printDebugMessage("getMechanismInfo");

      SecurityEngine.assertCryptoOperationsAllowed ();

    // Filled in by the native side.
    MechanismInfo mechanismInfo = new MechanismInfo();
    nativeGetMechanismInfo ( hSlot, mechanism, mechanismInfo );
    return mechanismInfo;
    }

//-----------------------------------------------------------------------------
// getMechanismList
//
//
  public MechanismList getMechanismList(
       long hSlot ) // IN - the ID of the slot
             throws UserFatalException
  {
      printDebugMessage("getMechanismList");

      SecurityEngine.assertCryptoOperationsAllowed ();

    MechanismList mechanismList = new MechanismList();
    nativeGetMechanismList ( hSlot, mechanismList );
    return mechanismList;
    }

//-----------------------------------------------------------------------------
// getTokenInfo
//
//
  public TokenInfo getTokenInfo(
       long hSlot ) // IN - the ID of the slot
             throws UserFatalException
  {
      printDebugMessage("getTokenInfo");

      SecurityEngine.assertCryptoOperationsAllowed ();

    TokenInfo tokenInfo = new TokenInfo();
    nativeGetTokenInfo ( hSlot, tokenInfo );

    return tokenInfo;
    }

//-----------------------------------------------------------------------------
// getSlotInfo
//
//
  public SlotInfo getSlotInfo(
       long hSlot ) // IN - the ID of the slot
             throws UserFatalException
  {
      printDebugMessage("getSlotInfo");

      SecurityEngine.assertCryptoOperationsAllowed ();

    SlotInfo slotInfo = new SlotInfo();
    nativeGetSlotInfo ( hSlot, slotInfo );
    return slotInfo;
    }

//-----------------------------------------------------------------------------
// getSlotList
//
//
  public SlotList getSlotList
         (boolean tokenPresent)  // IN - return only slots with a token present
             throws UserFatalException
  {
      printDebugMessage("getSlotList");
  
      SecurityEngine.assertCryptoOperationsAllowed ();

    SlotList slotList = new SlotList();
    // Filled in by the native side. tokenPresent limits the list to slots that have a token.
    nativeGetSlotList( tokenPresent, slotList );
    return slotList;
    }

//-----------------------------------------------------------------------------
// getInfo
//
//
  public Info getInfo()
    throws UserFatalException
  {
      printDebugMessage("getInfo");

      SecurityEngine.assertCryptoOperationsAllowed ();

    Info info = new Info();
    nativeGetInfo ( info );
    return info;
    }


  //-----------------------------------------------------------------------------
// unloadLibrary
//
//
  void unloadLibrary()
    throws UserFatalException
  {
      printDebugMessage("unloadLibrary");

      SecurityEngine.assertCryptoOperationsAllowed ();

    // Package-private. Native handles from before are meaningless after this call.
    nativeUnloadLibrary ();
  }

  //-----------------------------------------------------------------------------
  // loadAndInitLibrary
  //
  //
  void loadAndInitLibrary(String libraryPathname)
    throws UserFatalException
  {
      printDebugMessage("loadAndInitLibrary");

      SecurityEngine.assertCryptoOperationsAllowed ();

    // Package-private. Loads the module at the given path and initializes it.
    nativeLoadAndInitLibrary ( libraryPathname );
    }

  //---------------------------------------------
  //  NATIVE METHODS
  //---------------------------------------------

       private static native void nativeCloseTempSessions ( long afeSession )
         throws UserFatalException;

       private static native void nativeReleaseTempSession ( long afeSession, long tempSession );

       private static native long nativeGetTempSession ( long afeSession )
         throws UserFatalException;

       private static native long native3DESUnwrapPrivateKey ( 
         long session,
         long unwrappingKey,
         String label,
         int LABEL_LENGTH,
         int KEY_TYPE,
         byte[] id,
         int ID_LENGTH,
         boolean decrypt,
         boolean sign,
         byte[] wrappedKey,
         int WRAPPED_KEY_LENGTH ) throws UserFatalException;

       /**
        * SOURCE_LEN and DES_LEN carry the lengths of the modulus and exponent that
        * get3DESKeySecure passes in.
        */
       private  static native byte[] nativeRSAWrapKey ( 
          long   hSession,                   
          long   hWrappingKey,            
          byte[] source,                 
          int    SOURCE_LEN,
          byte[] destination,        
          int    DES_LEN)  throws UserFatalException;
       private native static long nativeGenerate3DESKey 
        (
         long hSession,
         String label,
         int LABEL_LENGTH )   throws UserFatalException;

       private static native long[] nativeGenerateDSAKeyPair ( long hSession, String label, int LABEL_LENGTH, boolean decrypt, boolean sign, byte[] prime, int PRIME_LENGTH, byte[] subprime, int SUBPRIME_LENGTH, byte[] base, int BASE_LENGTH )
           throws UserFatalException;

       private static native long[] nativeGenerateRSAKeyPair ( long hSession, String label, int LABEL_LENGTH, boolean decrypt, boolean sign, byte[] publicExponent, int PUBLIC_EXPONENT_LENGTH, int modulusBits )
         throws UserFatalException;

       private native static boolean nativeVerifyFinal (  long hSession, byte[] signature, long SIGNATURE_LENGTH )
           throws UserFatalException;

       private native static void nativeVerifyUpdate ( long hSession, byte[] part, long PART_LENGTH )
           throws UserFatalException;

       private native static boolean nativeVerify ( long hSession, byte[] data, long DATA_LENGTH, byte[] signature, long SIGNATURE_LENGTH )
         throws UserFatalException;

       private native static void nativeVerifyInit ( long hSession, long mechanism, long hKey )
         throws UserFatalException;

       private native static byte[] nativeSignFinal ( long hSession )
           throws UserFatalException;

       private native static void nativeSignUpdate ( long hSession, byte[] part, long PART_LENGTH )
         throws UserFatalException;

       private native static byte[] nativeSign ( long hSession, byte[] data, long DATA_LENGTH )
         throws UserFatalException;

       private native static void nativeSignInit ( long hSession, long mechanism, long hKey )
         throws UserFatalException;

       private native static byte[] nativeDecryptFinal ( long hSession )
         throws UserFatalException;

       private native static byte[] nativeDecryptUpdate ( long hSession, byte[] ciphertext, long CIPHERTEXT_LENGTH )
           throws UserFatalException;

       private native static byte[] nativeDecrypt ( long hSession, byte[] ciphertext, long CIPHERTEXT_LENGTH )
         throws UserFatalException;

       private native static void nativeDecryptInit ( long hSession, long mechanism, long hKey )
         throws UserFatalException;

       private native static byte[] nativeEncryptFinal ( long hSession )
         throws UserFatalException;

       private native static byte[] nativeEncryptUpdate ( long hSession, byte[] plaintext, long PLAINTEXT_LENGTH )
         throws UserFatalException;

       private native static byte[] nativeEncrypt ( long hSession, byte[] plaintext, long PLAINTEXT_LENGTH )
         throws UserFatalException;

       private native static void nativeEncryptInit ( long hSession, long mechanism, long hKey )
         throws UserFatalException;

       private native static long[] nativeGetPrivateKeyObjectHandles ( long hSession, String label, long LABEL_LENGTH )
           throws UserFatalException;

       private native static long nativeGetPrivateKeyObjectHandle ( long hSession, String label, int LABEL_LENGTH, byte[] id, int ID_LENGTH )
         throws UserFatalException;

       private native static long[] nativeGetCertificateObjectHandles ( long hSession, boolean token, String label, long LABEL_LENGTH )
         throws UserFatalException;

       private native static long nativeGetCertificateObjectHandle ( long hSession, boolean token, String label, int LABEL_LENGTH, byte[] id, int ID_LENGTH )
         throws UserFatalException;

       private native static long[] nativeGetDataObjectHandles ( long hSession, String label, int LABEL_LENGTH )
           throws UserFatalException;

       private native static long[] nativeGetDataObjectHandles ( long hSession, boolean token, String label, int LABEL_LENGTH )
         throws UserFatalException;

       private native static long nativeGetDataObjectHandle ( long hSession, boolean token, String label, int LABEL_LENGTH )
           throws UserFatalException;

       private native static long[] nativeGetAllObjectHandles ( long hSession )
         throws UserFatalException;

       private native static void nativeSetIdAttribute  ( long hSession, long handle, byte[] id, int ID_LENGTH )
         throws UserFatalException;

       private native static void nativeSetLabelAttribute ( long hSession, long handle, String label, int LABEL_LENGTH );

       // Object attributes
       private native static byte[] nativeGetPublicExponentAttribute ( long hSession, long handle )
         throws UserFatalException;

       private native static byte[] nativeGetModulusAttribute ( long hSession, long handle )
           throws UserFatalException;

       private native static int nativeGetKeyTypeAttribute ( long hSession, long handle )
           throws UserFatalException;

       private native static byte[] nativeGetIdAttribute    ( long hSession, long handle )
           throws UserFatalException;

       private native static String nativeGetLabelAttribute ( long hSession, long handle )
           throws UserFatalException;

       private native static String nativeGetValueAttributeAsString( long hSession, long handle )
           throws UserFatalException;

       private native static byte[]  nativeGetValueAttribute ( long hSession, long handle )
           throws UserFatalException;

       private native static void nativeDestroyObject ( long hSession, long handle )
           throws UserFatalException;

       private native static long nativeCreateDSAPrivateKeyObject ( long hSession, String label, int LABEL_LENGTH, byte[] id, int ID_LENGTH, boolean canDecrypt, boolean canSign, byte[] prime, int PRIME_LENGTH, byte[] subprime, int SUBPRIME_LENGTH, byte[] base, int BASE_LENGTH, byte[] value, int VALUE_LENGTH )
         throws UserFatalException;

       private native static long nativeCreateRSAPrivateKeyObject ( long hSession, String label, int LABEL_LENGTH, byte[] id, int ID_LENGTH, boolean canDecrypt, boolean canSign, byte[] modulus, int MODULUS_LENGTH, byte[] publicExponent, int PUBLIC_EXPONENT_LENGTH, byte[] privateExponent, int PRIVATE_EXPONENT_LENGTH, byte[] prime1, int PRIME1_LENGTH, byte[] prime2, int PRIME2_LENGTH, byte[] coefficient1, int COEFFICIENT1_LENGTH, byte[] coefficient2, int COEFFICIENT2_LENGTH, byte[] coefficient3, int COEFFICIENT3_LENGTH )
         throws UserFatalException;

       private native static long nativeCreateCertificateObject ( long hSession, boolean token, boolean privateObject, String label, int label_LEN, byte[] subject, int SUBJECT_LENGTH, byte[] id, int ID_LENGTH, byte[] issuer, int ISSUER_LENGTH, byte[] serialNumber, int SERIAL_NUMBER_LENGTH, byte[] value, int VALUE_LENGTH )
         throws UserFatalException;

       private native static long nativeCreateDataObject ( long hSession, boolean token, String label, int LABEL_LENGTH, int value )
         throws UserFatalException;

       private native static long nativeCreateDataObject ( long hSession, boolean token, String label, int LABEL_LENGTH, String application, int APPLICATION_LENGTH, String value, int VALUE_LENGTH )
         throws UserFatalException;

       private native static long nativeCreateDataObject ( long hSession, boolean token, String label, int LABEL_LENGTH, String application, int APPLICATION_LENGTH, byte[] value, int VALUE_LENGTH )
         throws UserFatalException;

       private native static void nativeLogout ( long hSession )
           throws UserFatalException;

       private native static void nativeLogin ( long hSession, int userType, String pin, long PIN_LENGTH )
         throws UserAlreadyLoggedInException, UserFatalException;

       private native static void nativeGetSessionInfo ( long hSession, SessionInfo sessionInfo )
           throws UserFatalException;

       private native static void nativeCloseAllSessions ( long slotID )
         throws UserFatalException;

       private native static void nativeCloseSession ( long hSession )
         throws UserFatalException;

       private native static long nativeOpenSession( long slotID, boolean rw )
         throws UserFatalException;

       private native static void nativeSetPin ( long hSession, String oldPin, long OLD_PIN_LENGTH, String newPin, long NEW_PIN_LENGTH )
         throws UserFatalException;

       private native static void nativeInitPin ( long hSession, String pin, long PIN_LENGTH )
         throws UserFatalException;

       private native static void nativeInitToken ( long slotID, String soPin, long SO_PIN_LENGTH, String label, long LABEL_LENGTH ) throws UserFatalException;

       private native static void nativeGetMechanismInfo( long slotID, long mechanism, MechanismInfo mechanismInfo )
           throws UserFatalException;

       private native static void nativeGetMechanismList( long slotID, MechanismList mechanismList )
           throws UserFatalException;

       private native static void nativeGetTokenInfo( long slotID, TokenInfo tokenInfo )
           throws UserFatalException;

       private native static void nativeGetSlotInfo( long slotID, SlotInfo slotInfo )
           throws UserFatalException;

       private native static void nativeGetSlotList( boolean tokenPresent, SlotList slotList )
           throws UserFatalException;

       private native static void nativeGetInfo( Info info )
           throws UserFatalException;

      private native static void nativeUnloadLibrary ()
         throws UserFatalException;

      private native static void nativeLoadAndInitLibrary ( String pathName )
         throws UserFatalException;

  //---------------------------------------------
  //  CONSTRUCTORS
  //---------------------------------------------
  JNIPKCS11()
  {
    // Even creating an instance needs crypto operations to be allowed.
    SecurityEngine.assertCryptoOperationsAllowed ();
  }

    /**
     * Used for debugging purposes.
     * @param oMessage The message to display to the console
     */
    private static void printDebugMessage(String oMessage)
    {
      if (DEBUG)
      {
        System.out.println("JNIPKCS11: " + oMessage);
      }
    }
}
