/*
 * Serves RSA as a CipherSpi. Mode and padding are only recorded; each engineInit either forwards
 * the key to an engine found through KEY_ENGINES or builds a SunJCE Cipher from the recorded
 * settings. Every later call goes to whichever of the two the last init set, so setMode and
 * setPadding affect only the inits that follow them. Each doFinal first calls
 * SecurityEngine.assertCryptoOperationsAllowed.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * The RSA cipher of the provider: PKCS #1 v1.5 (encrypting with a private key gives the signature
 * block), OAEP with SHA-1 (mode "OAEP" or padding "OAEPPadding") or no padding. Software keys are
 * served by the JDK; a token key is handed to RSAPKCS11 and a CAPI key to RsaCapi.
 */
public class RSA extends CipherSpi {

   /**
    * Each row pairs a key class name with the class name of the RSA engine meant for it; the whole
    * table goes to Entrust.handOff unchanged.
    */
   private static final String[][] KEY_ENGINES = {
      { "com.solrator.toolkit.credentials.TokenRSAPrivateKey", "com.solrator.toolkit.security.provider.RSAPKCS11" },
      { "com.solrator.toolkit.credentials.CapiRsaPrivateKey", "com.solrator.toolkit.security.provider.RsaCapi" } };

   /**
    * With neither setter called, these defaults build RSA/ECB/PKCS1Padding.
    */
   private String mode = "ECB";
   private String padding = "PKCS1Padding";
   /** The JDK engine for a software key. */
   private Cipher cipher;
   /** The engine for a token or CAPI key. */
   private RSA handOff;

   public RSA() {
   }

   /**
    * Accepts ECB, NONE or OAEP in any case and keeps the text as given. NONE builds the same ECB
    * transformation as ECB, and OAEP overrides whatever padding is set.
    */
   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE") && !mode.equalsIgnoreCase("OAEP"))
         throw new NoSuchAlgorithmException("Unsupported RSA mode: " + mode);
      this.mode = mode;
   }

   /**
    * Checked without regard to case, but kept as given and later appended to the transformation
    * unchanged.
    */
   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      if (!padding.equalsIgnoreCase("PKCS1Padding") && !padding.equalsIgnoreCase("OAEPPadding")
            && !padding.equalsIgnoreCase("NoPadding"))
         throw new NoSuchPaddingException("Unsupported RSA padding: " + padding);
      this.padding = padding;
   }

   /**
    * For example, padding NoPadding with mode ECB gives RSA/ECB/NoPadding, while mode OAEP with
    * any padding gives RSA/ECB/OAEPPadding. A lookup failure becomes an InvalidKeyException
    * because the init overloads that call this declare only that and the parameter exception.
    */
   private Cipher newCipher() throws InvalidKeyException {
      String transformation = mode.equalsIgnoreCase("OAEP") || padding.equalsIgnoreCase("OAEPPadding")
            ? "RSA/ECB/OAEPPadding" : "RSA/ECB/" + padding;
      try {
         return Cipher.getInstance(transformation, "SunJCE");
      } catch (GeneralSecurityException e) {
         throw new InvalidKeyException("No RSA engine for " + transformation + ": " + e.getMessage(), e);
      }
   }

   /** Hands a token or CAPI key to its engine; true if it did. */
   private boolean handOff(Key key) {
      // Runs on every init. A null result also clears handOff, and cipher is cleared either way,
      // so a failed JDK init leaves both null and later calls end in the IllegalStateException of
      // cipher().
      handOff = (RSA) Entrust.handOff(key, KEY_ENGINES);
      cipher = null;
      return handOff != null;
   }

   /**
    * A null random from the caller is replaced by the provider's default source instead of being
    * passed to the JDK.
    */
   private static SecureRandom random(SecureRandom random) {
      return random != null ? random : Entrust.getDefaultSecureRandomInstance();
   }

   /**
    * Routes through the spec overload with a null spec; a parameter error there is rethrown as
    * InvalidKeyException because this overload cannot declare it.
    */
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      try {
         engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
      } catch (InvalidAlgorithmParameterException e) {
         throw new InvalidKeyException(e.getMessage(), e);
      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
         throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (handOff(key)) {
         // The engine it hands off to is initialised with the original key, not the JCA
         // conversion.
         handOff.engineInit(opmode, key, params, random);
         return;
      }
      Cipher c = newCipher();
      c.init(opmode, Entrust.toJcaKey(key), params, random(random));
      // Stored only after init succeeds, so a failing init never leaves a half-initialised engine
      // in cipher.
      cipher = c;
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
         throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (handOff(key)) {
         handOff.engineInit(opmode, key, params, random);
         return;
      }
      Cipher c = newCipher();
      c.init(opmode, Entrust.toJcaKey(key), params, random(random));
      cipher = c;
   }

   private Cipher cipher() {
      if (cipher == null)
         throw new IllegalStateException("Cipher not initialized");
      return cipher;
   }

   protected int engineGetBlockSize() {
      // Zero is the JCA's answer for an algorithm that is not treated as a block cipher.
      return 0;
   }

   protected int engineGetOutputSize(int inputLen) {
      return handOff != null ? handOff.engineGetOutputSize(inputLen) : cipher().getOutputSize(inputLen);
   }

   protected byte[] engineGetIV() {
      // None of the supported paddings uses an IV.
      return null;
   }

   protected AlgorithmParameters engineGetParameters() {
      if (handOff != null)
         return handOff.engineGetParameters();
      // Before any JDK init there are no parameters to report, so this returns null instead of
      // throwing.
      return cipher != null ? cipher.getParameters() : null;
   }

   protected byte[] engineUpdate(byte[] input, int offset, int len) {
      return handOff != null ? handOff.engineUpdate(input, offset, len) : cipher().update(input, offset, len);
   }

   protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
         throws ShortBufferException {
      return handOff != null ? handOff.engineUpdate(input, offset, len, output, outputOffset)
            : cipher().update(input, offset, len, output, outputOffset);
   }

   protected byte[] engineDoFinal(byte[] input, int offset, int len)
         throws IllegalBlockSizeException, BadPaddingException {
      SecurityEngine.assertCryptoOperationsAllowed();
      // A null input, which Cipher passes for a doFinal call with no arguments, finishes with only
      // the data buffered by earlier updates.
      return handOff != null ? handOff.engineDoFinal(input, offset, len)
            : input == null ? cipher().doFinal() : cipher().doFinal(input, offset, len);
   }

   protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
         throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      SecurityEngine.assertCryptoOperationsAllowed();
      return handOff != null ? handOff.engineDoFinal(input, offset, len, output, outputOffset)
            : input == null ? cipher().doFinal(output, outputOffset)
            : cipher().doFinal(input, offset, len, output, outputOffset);
   }

   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      // Follows the same routing; on the JDK path the Cipher must have been initialised in wrap or
      // unwrap mode.
      return handOff != null ? handOff.engineWrap(key) : cipher().wrap(key);
   }

   protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
         throws InvalidKeyException, NoSuchAlgorithmException {
      return handOff != null ? handOff.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType)
            : cipher().unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
   }
}
