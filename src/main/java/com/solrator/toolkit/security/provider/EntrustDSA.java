/*
 * Implements a JCA DSA signature that picks its working engine when it is initialised and then
 * forwards every update, sign and verify call to it. For signing, Entrust.handOff matches the
 * private key against the keyEngines table and may return a token or CAPI engine; otherwise a
 * BouncyCastle engine named by engineName signs the key converted by Entrust.toJcaKey.
 * Verification always uses the BouncyCastle engine. initSign or initVerify must come first,
 * because the chosen engine is held in a field that the other calls read.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * The "SHA-1/DSA" signature of the provider: software keys are signed by BouncyCastle, token and CAPI
 * keys by the toolkit's PKCS #11 and CAPI signatures. Signatures are DER SEQUENCE { r, s }.
 */
public class EntrustDSA extends Signature {

   /**
    * Each row pairs a private key class name with the class name of the signature engine for that
    * key; both CAPI key classes use the same engine.
    */
   private static final String[][] SHA1_DSA_ENGINES = {
      { "com.solrator.toolkit.credentials.TokenDSAPrivateKey", "com.solrator.toolkit.security.provider.EntrustDSAPKCS11" },
      { "com.solrator.toolkit.credentials.CapiDsaPrivateKey", "com.solrator.toolkit.security.crypto.signature.DsaCapi" },
      { "com.solrator.toolkit.credentials.CapiDummyPrivateKey", "com.solrator.toolkit.security.crypto.signature.DsaCapi" } };

   /**
    * JCA algorithm name of the BouncyCastle signature, such as SHA1withDSA.
    */
   private final String engineName;
   private final String[][] keyEngines;
   /**
    * Null until the first init; each later init replaces it.
    */
   private Signature engine;

   public EntrustDSA() {
      this("SHA-1/DSA", "SHA1withDSA", SHA1_DSA_ENGINES);
   }

   /**
    * @param engineName the BouncyCastle signature for software keys
    * @param keyEngines the engines for token and CAPI keys (see Entrust.handOff)
    */
   EntrustDSA(String name, String engineName, String[][] keyEngines) {
      // The name given here is what getAlgorithm reports, for example SHA-1/DSA or RawDSA.
      super(name);
      this.engineName = engineName;
      this.keyEngines = keyEngines;
   }

   /** DER SEQUENCE { INTEGER r, INTEGER s }. */
   public static byte[] RStoASN1(BigInteger r, BigInteger s) {
      SEQUENCE seq = new SEQUENCE();
      seq.addComponent(new INTEGER(r));
      seq.addComponent(new INTEGER(s));
      // INTEGER uses minimal two's complement, so a value with its top bit set gains a zero byte:
      // r = 0x80 encodes as 02 02 00 80.
      return DerCoder.encode(seq);
   }

   /** DER SEQUENCE { INTEGER rs[0], INTEGER rs[1] }. */
   public static byte[] RStoASN1(BigInteger[] rs) {
      // rs needs at least two elements; any after rs[1] are ignored.
      return RStoASN1(rs[0], rs[1]);
   }

   private Signature software() throws InvalidKeyException {
      try {
         return Signature.getInstance(engineName, Entrust.bc());
      } catch (GeneralSecurityException e) {
         // Reported as InvalidKeyException so that it fits the throws clauses of both init
         // methods.
         throw new InvalidKeyException("No " + engineName + " engine: " + e.getMessage(), e);
      }
   }

   private Signature engine() throws SignatureException {
      // Turns calls made before any init into a SignatureException instead of a
      // NullPointerException.
      if (engine == null)
         throw new SignatureException("Signature not initialized");
      return engine;
   }

   protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      Signature tokenEngine = (Signature) Entrust.handOff(privateKey, keyEngines);
      // A handed-off engine receives the caller's key unchanged; the software engine receives the
      // key converted for JCA.
      engine = tokenEngine != null ? tokenEngine : software();
      engine.initSign(tokenEngine != null ? privateKey : (PrivateKey) Entrust.toJcaKey(privateKey),
            Entrust.getDefaultSecureRandomInstance());
   }

   protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      // Public keys are never handed off, so verification of token or CAPI signatures also runs in
      // software.
      engine = software();
      engine.initVerify(publicKey);
   }

   protected void engineUpdate(byte b) throws SignatureException {
      engine().update(b);
   }

   protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      engine().update(b, off, len);
   }

   protected byte[] engineSign() throws SignatureException {
      // The check runs before the engine is touched, so if it throws, no signature is produced.
      SecurityEngine.assertCryptoOperationsAllowed();
      return engine().sign();
   }

   protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      SecurityEngine.assertCryptoOperationsAllowed();
      return engine().verify(sigBytes);
   }

   protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
      // No parameters are supported, so every attempt to set or get one is refused.
      throw new InvalidParameterException("No parameters to set");
   }

   protected Object engineGetParameter(String param) throws InvalidParameterException {
      throw new InvalidParameterException("No parameters to get");
   }
}
