/*
 * Registers the provider's services in its constructor in three ways: by class name, which the JCA
 * instantiates reflectively; by an Engine lambda, whose failures become NoSuchAlgorithmException;
 * and, for the RSA signatures of JSSE, by services that SupportedKeyClasses limits to the
 * toolkit's software keys. Static helpers back the engines: handOff picks a token or CAPI engine
 * for a key, toJcaKey unwraps software keys for JDK engines, and bc and
 * getDefaultSecureRandomInstance lazily create shared instances.
 */
package com.solrator.toolkit.security.provider;

import java.lang.reflect.Constructor;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.jcajce.provider.symmetric.util.BaseMac;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The toolkit's JCA provider "Entrust". Its engines are the toolkit's own RSA signatures and RSA
 * cipher (which also serve token and CAPI keys), and BouncyCastle or JDK engines under the names
 * the toolkit asks for. The software keys of the toolkit (ProviderPrivateKey, ConfinedKey) work
 * with every engine here.
 */
public final class Entrust extends Provider {

   /**
    * Prefixes of the class-name registrations: BC + "digest.MD2$Digest" names
    * org.bouncycastle.jcajce.provider.digest.MD2$Digest.
    */
   private static final String TOOLKIT = "com.solrator.toolkit.";
   private static final String BC = "org.bouncycastle.jcajce.provider.";

   /**
    * Both are created on first use by synchronized static methods, then shared.
    */
   private static SecureRandom random;
   private static Provider bc;

   public Entrust() {
      super("Entrust", "1.0", "Security toolkit provider (RSA, DSA, ECDSA, block ciphers, CBC-MACs)");
      // Aliases resolve to the same service, so getInstance("SHA") gives this SHA-1 digest.
      add("MessageDigest", "SHA-1", TOOLKIT + "security.crypto.digest.SHA1", "SHA", "SHA1");
      add("MessageDigest", "MD5", TOOLKIT + "security.crypto.digest.MD5");
      add("MessageDigest", "MD2", BC + "digest.MD2$Digest");
      add("MessageDigest", "SHA-256", BC + "digest.SHA256$Digest");
      add("MessageDigest", "SHA-384", BC + "digest.SHA384$Digest");
      add("MessageDigest", "SHA-512", BC + "digest.SHA512$Digest");
      add("MessageDigest", "SHA1CAPI", TOOLKIT + "security.crypto.digest.Sha1Capi");

      add("Signature", "SHA-1/RSA", TOOLKIT + "security.crypto.signature.Sha1RsaSignature", "SHA/RSA");
      add("Signature", "SHA-1/DSA", TOOLKIT + "security.provider.EntrustDSA", "DSA");
      // A lambda, because this engine needs constructor arguments that a class-name registration
      // cannot pass.
      add("Signature", "SHA-1/ECDSA", () -> new EntrustDSA("SHA-1/ECDSA", "SHA1withECDSA", new String[0][]), "ECDSA");

      // The signatures of TLS client authentication (JSSE), for the toolkit's software keys only
      for (String name : new String[] { "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "RSASSA-PSS" }) {
         // SupportedKeyClasses makes the JCA offer this service only for keys of the listed
         // classes, so other keys are served by other providers; the class name given is not used,
         // as newInstance is overridden.
         putService(new Service(this, "Signature", name, Entrust.class.getName(), null,
               Map.of("SupportedKeyClasses", ConfinedKey.class.getName() + "|" + ProviderPrivateKey.class.getName())) {
            public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
               // name is the loop variable, so each service makes a JdkSignature for its own
               // algorithm.
               return new JdkSignature(name);
            }
         });
      }

      add("Cipher", "RSA", TOOLKIT + "security.provider.RSA");
      add("Cipher", "DESede", BC + "symmetric.DESede$ECB", "3DES");
      add("Cipher", "DES", BC + "symmetric.DES$ECB");
      add("Cipher", "CAST5", BC + "symmetric.CAST5$ECB", "CAST128");
      add("Cipher", "IDEA", BC + "symmetric.IDEA$ECB");
      add("Cipher", "AES", BC + "symmetric.AES$ECB");
      add("Cipher", "RC2", BC + "symmetric.RC2$ECB");

      // The MACs are lambdas because each needs its block cipher instance.
      add("Mac", "DESede", () -> new CbcMac(new DESedeEngine()), "3DES");
      add("Mac", "DES", () -> new CbcMac(new DESEngine()));
      add("Mac", "CAST5", () -> new CbcMac(new CAST5Engine()), "CAST128");
      add("Mac", "IDEA", () -> new CbcMac(new IDEAEngine()));

      add("KeyGenerator", "DESede", BC + "symmetric.DESede$KeyGenerator", "3DES");
      add("KeyGenerator", "DES", BC + "symmetric.DES$KeyGenerator");
      add("KeyGenerator", "CAST5", BC + "symmetric.CAST5$KeyGen", "CAST128");
      add("KeyGenerator", "IDEA", BC + "symmetric.IDEA$KeyGen");
      add("KeyGenerator", "AES", BC + "symmetric.AES$KeyGen");
      add("KeyGenerator", "RC2", BC + "symmetric.RC2$KeyGenerator");

      // true selects EC generation on the private BouncyCastle provider, false RSA on SunRsaSign.
      add("KeyPairGenerator", "RSA", () -> new KeyPairs(false));
      add("KeyPairGenerator", "ECDSA", () -> new KeyPairs(true));
      // Hands back the SPI of the named installed JDK provider, so these services are the JDK's
      // own.
      add("KeyPairGenerator", "DSA", () -> jdk("SUN", "KeyPairGenerator", "DSA"));
      add("KeyFactory", "RSA", () -> jdk("SunRsaSign", "KeyFactory", "RSA"));
      add("KeyFactory", "DSA", () -> jdk("SUN", "KeyFactory", "DSA"));

      // Through construct, which also reaches a constructor that is not public.
      add("KeyStore", "Entrust", () -> construct(TOOLKIT + "credentials.EntrustKeyStoreSpi"));
   }

   /** The random source the toolkit uses when the caller gives none; one shared instance. */
   public static synchronized SecureRandom getDefaultSecureRandomInstance() {
      // Synchronized, so concurrent first calls still share one instance.
      if (random == null)
         random = new SecureRandom();
      return random;
   }

   private interface Engine {
      Object create() throws Exception;
   }

   private void add(String type, String algorithm, String className, String... aliases) {
      // Without aliases the list is empty; no attributes are set.
      putService(new Service(this, type, algorithm, className, Arrays.asList(aliases), null));
   }

   private void add(String type, String algorithm, Engine engine, String... aliases) {
      // The class name is not used for instantiation, since newInstance is overridden; its
      // parameter is ignored.
      putService(new Service(this, type, algorithm, Entrust.class.getName(), Arrays.asList(aliases), null) {
         public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            try {
               return engine.create();
            } catch (Exception e) {
               // Checked and unchecked failures alike, such as the ProviderException thrown by
               // construct, reach the caller as NoSuchAlgorithmException with the cause kept.
               throw new NoSuchAlgorithmException("Cannot create " + type + "." + algorithm + ": " + e, e);
            }
         }
      });
   }

   private static Object jdk(String provider, String type, String algorithm) throws NoSuchAlgorithmException {
      return Security.getProvider(provider).getService(type, algorithm).newInstance(null);
   }

   /** Creates a toolkit engine through its no-argument constructor, also a package-private one. */
   static Object construct(String className) {
      try {
         // getDeclaredConstructor finds a no-argument constructor of any access, and setAccessible
         // allows calling a non-public one; any reflective failure becomes an unchecked
         // ProviderException.
         Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
         constructor.setAccessible(true);
         return constructor.newInstance();
      } catch (ReflectiveOperationException e) {
         throw new ProviderException("Cannot create " + className + ": " + e, e);
      }
   }

   /**
    * The engine that serves a token or CAPI key: engines[i] = { key class, engine class }. Null when
    * the key is none of those (a software key), or when a key class is not part of the build.
    */
   public static Object handOff(Key key, String[][] engines) {
      // Entries are tried in order and the first key class the key is an instance of decides; a
      // ClassNotFoundException skips only that entry. RsaSignature passes two key classes that map
      // to the same CAPI engine.
      for (String[] engine : engines) {
         try {
            if (Class.forName(engine[0]).isInstance(key))
               return construct(engine[1]);
         } catch (ClassNotFoundException e) {
            // that kind of key is not built
         }
      }
      return null;
   }

   /** The JCA key behind a toolkit software key; other keys as they are. */
   static Key toJcaKey(Key key) {
      // The ConfinedKey is unwrapped first, so a ConfinedKey holding a ProviderPrivateKey loses
      // both layers in one call.
      if (key instanceof ConfinedKey)
         key = ((ConfinedKey) key).getKey();
      if (key instanceof ProviderPrivateKey)
         return ((ProviderPrivateKey) key).getKey();
      return key;
   }

   /** A signature of the JDK (SunRsaSign) with the JCA key behind a toolkit software key. */
   static final class JdkSignature extends SignatureSpi {
      private final Signature signature;

      JdkSignature(String algorithm) throws NoSuchAlgorithmException {
         // Always the JDK's SunRsaSign, so these algorithms, RSASSA-PSS included, are the JDK's
         // implementations.
         signature = Signature.getInstance(algorithm, Security.getProvider("SunRsaSign"));
      }

      protected void engineInitSign(java.security.PrivateKey key) throws InvalidKeyException {
         // SunRsaSign gets the unwrapped JCA key, not the toolkit wrapper; public keys in
         // engineInitVerify are passed unchanged.
         signature.initSign((java.security.PrivateKey) toJcaKey(key));
      }

      protected void engineInitSign(java.security.PrivateKey key, SecureRandom random) throws InvalidKeyException {
         signature.initSign((java.security.PrivateKey) toJcaKey(key), random);
      }

      protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
         signature.initVerify(key);
      }

      protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
         // RSASSA-PSS needs its PSSParameterSpec set here before signing or verifying.
         signature.setParameter(params);
      }

      protected AlgorithmParameters engineGetParameters() {
         return signature.getParameters();
      }

      protected void engineUpdate(byte b) throws SignatureException {
         signature.update(b);
      }

      protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
         signature.update(b, off, len);
      }

      protected byte[] engineSign() throws SignatureException {
         return signature.sign();
      }

      protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
         return signature.verify(sigBytes);
      }

      /**
       * Only the deprecated string-keyed parameter calls are refused; the AlgorithmParameterSpec
       * forms above pass through.
       */
      protected void engineSetParameter(String param, Object value) {
         throw new InvalidParameterException("No parameter " + param);
      }

      protected Object engineGetParameter(String param) {
         throw new InvalidParameterException("No parameter " + param);
      }
   }

   /** A private BouncyCastle provider (not installed) for the elliptic-curve engines. */
   static synchronized Provider bc() {
      // Created without Security.addProvider, so it serves only the callers that pass it
      // explicitly.
      if (bc == null)
         bc = new BouncyCastleProvider();
      return bc;
   }

   /** CBC-MAC with the whole 8-byte block as the MAC, zero-padded, zero IV unless one is given. */
   static final class CbcMac extends BaseMac {
      CbcMac(BlockCipher cipher) {
         // 64 is the MAC size in bits, 8 bytes, which is the full block of DES, DESede, CAST5 and
         // IDEA.
         super(new CBCBlockCipherMac(cipher, 64));
      }
   }

   /** RSA keys as iaik.security.rsa keys, EC keys as ECDSA keys. */
   static final class KeyPairs extends KeyPairGeneratorSpi {
      private final boolean ec;
      /**
       * Kept as the delegate; generateKeyPair re-wraps what it yields.
       */
      private final KeyPairGenerator generator;

      KeyPairs(boolean ec) throws GeneralSecurityException {
         this.ec = ec;
         // getInstance with a provider name throws NoSuchProviderException, a
         // GeneralSecurityException, when SunRsaSign is not installed.
         generator = ec ? KeyPairGenerator.getInstance("EC", bc()) : KeyPairGenerator.getInstance("RSA", "SunRsaSign");
      }

      /**
       * The key size is in bits for both kinds, e.g. 2048 for RSA.
       */
      public void initialize(int keysize, SecureRandom random) {
         generator.initialize(keysize, random);
      }

      public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
         generator.initialize(params, random);
      }

      public KeyPair generateKeyPair() {
         KeyPair pair = generator.generateKeyPair();
         try {
            // EC keys are re-parsed from their X.509 and PKCS#8 encodings into the ECDSA-named
            // classes.
            if (ec)
               return new KeyPair(new ECDSAPublicKey(pair.getPublic().getEncoded()),
                     new ECDSAPrivateKey(pair.getPrivate().getEncoded()));
            RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
            // The RSA public key is rebuilt from modulus and exponent and the private key from its
            // PKCS#8 encoding, both as iaik.security.rsa keys.
            return new KeyPair(new iaik.security.rsa.RSAPublicKey(pub.getModulus(), pub.getPublicExponent()),
                  new iaik.security.rsa.RSAPrivateKey(pair.getPrivate().getEncoded()));
         } catch (InvalidKeyException e) {
            // generateKeyPair cannot throw checked exceptions, so an encoding the wrappers reject
            // surfaces as ProviderException.
            throw new ProviderException(e);
         }
      }
   }
}
