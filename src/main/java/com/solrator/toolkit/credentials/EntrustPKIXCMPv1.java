/*
 * Runs the client side of a PKIX-CMP key-management dialogue with a CA server over a
 * ManagerTransport. It builds and protects requests, frames and sends them, then decodes,
 * authenticates and checks the responses. A session opens with a general message, either
 * MAC-protected with a reference number and authorization code for a new user or signed with an
 * existing CMP signing key. That response fills per-session fields such as client settings, the CA
 * protocol encryption certificate and optional certificate-type, role and event data. Later
 * initialization, key recovery, confirmation and error calls reuse those fields, the transaction
 * ID and the nonces, and which calls are allowed depends on which of refNum, cmpSigningKeyInfo,
 * clientSettings and pendingKeyInfos are set. Subclasses build the requests and process the
 * responses, while shared helpers cover key-pair generation, SHA-1 signatures, password-based MACs
 * and decryption of encrypted values.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.CAProtEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustApplicationIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertPolicy;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertType;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustClientInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustRoleId;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.PKMACValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.POPOSigningKeyInput;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.security.provider.ConfinableKey;
import com.solrator.toolkit.security.provider.ConfinedKey;
import com.solrator.toolkit.security.provider.ECDSAPrivateKey;
import com.solrator.toolkit.security.provider.ECDSAPublicKey;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.CAST128MacParameterSpec;
import com.solrator.toolkit.security.spec.MacParameterSpec;
import com.solrator.toolkit.security.spec.PasswordBasedMacParameterSpec;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Abstract base for one client's CMP conversation; a single instance carries the secrets, nonces
 * and CA data from the opening general message through the certificate exchanges that follow it.
 */
abstract class EntrustPKIXCMPv1 {

    /**
     * Mode value under which the extension info types are neither requested nor read, and the
     * application-identifier general info is left out of headers.
     */
    static final int noExtensionsMode = 6;
    static final int extendedMode = 7;
    /**
     * Length in bytes of each fresh sender nonce drawn in createGeneralMessage.
     */
    static final int nonceLength = 16;
    static final BigInteger sentinelValue = BigInteger.valueOf(-1558L);
    /**
     * Free-text strings that createPkiHeader puts into every header it builds.
     */
    static final String[] freeText = {
        "Entrust Version 5.0",
        "Entrust User 5.0"
    };

    /**
     * General-info entry naming this client, built once in the static block below; createPkiHeader
     * adds it to each header unless mode is noExtensionsMode.
     */
    static final InfoTypeAndValue applicationInfo;

    static {
        // The identifier carries a single byte holding the character '3', plus the fixed
        // application name set on the next line.
        EntrustApplicationIdentifier appId =
            new EntrustApplicationIdentifier(new byte[]{ '3' });
        appId.setApplicationName("Security Toolkit for Java (JTK)");
        applicationInfo = new InfoTypeAndValue(
            EntrustApplicationIdentifier.oid, appId.toASN1Object());
    }

    /**
     * Trace settings are read once at class load; tracing is on when the integer system property
     * named below is greater than zero.
     */
    private static int traceLevel;
    private static boolean traceEnabled;
    private static int traceFileIndex;

    static {
        // Any failure reading the property, such as a SecurityException, is ignored, and
        // traceEnabled then keeps its default of false, so tracing stays off.
        try {
            traceLevel = Integer.getInteger(
                "com.solrator.toolkit.credentials.EntrustPKIXCMPv1.trace", 0);
            EntrustPKIXCMPv1.traceEnabled = 0 < traceLevel;
        } catch (Throwable t) {}
        // Numbering for traced message files starts at 1 and moves on once per dialogue in
        // dumpMessage.
        EntrustPKIXCMPv1.traceFileIndex = 1;
    }

    /**
     * Writes a DER message to a file in the working directory when tracing is on. The name is
     * PKIBody.typeName for the body type, then the current index, then .bin, so a type 22 response
     * at index 1 goes to typeName[22] followed by 1.bin. An existing file of that name is
     * overwritten, and write failures are dropped without notice.
     */
    void dumpMessage(byte[] encodedBuffer, int messageType) {
        if (!EntrustPKIXCMPv1.traceEnabled) {
            return;
        }
        // dump the DER encoded message to a file
        String filename = new StringBuffer()
            .append(PKIBody.typeName[messageType])
            .append(EntrustPKIXCMPv1.traceFileIndex)
            .append(".bin")
            .toString();
        FileOutputStream fileOut;
        try {
            fileOut = new FileOutputStream(filename);
            fileOut.write(encodedBuffer);
            fileOut.flush();
            fileOut.close();
        } catch (IOException e) {
            // don't do anything
        }
        // increment the file index after each dialogue completes
        // (19 = pkiconf, 22 = genp, 23 = error)
        if (messageType == 19 || messageType == 22 || messageType == 23) {
            EntrustPKIXCMPv1.traceFileIndex++;
        }
    }

    /**
     * Fixed settings for the MAC parameters this client generates in newMacAlgorithmId: 1000 hash
     * iterations with SHA-1 as the one-way function.
     */
    private static final int defaultIterationCount = 1000;
    private static final AlgorithmID digestAlgorithm =
        AlgorithmID.MessageDigestAlgs.id_sha1;
    /**
     * Identifier labelled passwordBasedMac. computePasswordBasedMac rejects any other identifier,
     * and both newMacAlgorithmId and verifyProtection build their MAC identifiers with it.
     */
    private static ObjectID passwordBasedMacOid = new ObjectID(
        "1.2.840.113533.7.66.13", "passwordBasedMac");
    private static final AlgorithmID desEdeMacAlgorithm;

    static {
        // Cloned so that setting parameters on this copy leaves the shared desEDEMAC constant in
        // AlgorithmID.MacAlgs unchanged.
        desEdeMacAlgorithm = (AlgorithmID)
            AlgorithmID.MacAlgs.desEDEMAC.clone();
        desEdeMacAlgorithm.setParameters(new MacParameterSpec().toASN1Object());
    }

    /**
     * Default key sizes in bits, keyed by upper-case algorithm name, used by getKeySize when the
     * algorithm string has no '-<strength>' suffix.
     */
    private static final HashMap keySizeByAlgorithm = new HashMap();
    static {
        keySizeByAlgorithm.put("RSA", new Integer(2048));
        keySizeByAlgorithm.put("DSA", new Integer(1024));
        keySizeByAlgorithm.put("ECDSA", new Integer(192));
    }

    /**
     * Reference number and authorization code of an uninitialized user. A non-null refNum marks a
     * MAC-based transaction in progress, and both values are wiped and cleared when the
     * transaction ends.
     */
    SecureStringBuffer refNum;
    SecureStringBuffer authCode;
    Name userDN;
    Name caDN;
    /**
     * Signing key and certificate of an initialized user. startInitializedSession sets it, and
     * endTransaction and startUninitializedSession clear it.
     */
    CmpSigningKeyInfo cmpSigningKeyInfo;
    KeyPair userKeyPair;
    /**
     * EC domain parameters set through setEcParameters; resolveAlgorithmParameters prefers them
     * over the signing certificate's parameters.
     */
    AlgorithmParameterSpec ecParameters;
    /** the current CA certificate for the user's immediate CA */
    X509Certificate immediateCaCertificate;
    /**
     * A second self-signed, certificate-signing CA certificate, recorded by findImmediateCa when
     * immediateCaCertificate is already set.
     */
    X509Certificate subCaCertificate;
    /** the other certificates returned by the CA (over CMP) */
    ArrayList otherCertificates;
    /**
     * CA protocol encryption certificate taken from the general message response;
     * processGeneralMessageResponse fails when it is absent.
     */
    X509Certificate caProtEncCert;
    EntrustEventIdentifier eventIdentifier;
    EntrustEventInfo eventInfo;
    EntrustRoleId roleId;
    EntrustCertType certType;
    EntrustCertTypeSettings certTypeSettings;
    ClientSettings clientSettings;
    /**
     * Certificate from the response's extraCerts whose subject key identifier equals the header's
     * senderKID. classifyCertificates resets and sets it, and verifyProtection checks the response
     * signature with its public key.
     */
    private X509Certificate cmpVerificationCertificate;
    /**
     * Certificate validation context. When it is non-null, a response must carry a signature that
     * verifies with the CMP verification certificate, and that certificate must validate against
     * the context's store.
     */
    ValidationInfo certVerifier;
    /**
     * Source for nonces, transaction IDs and MAC salts; the transport-taking constructor sets it,
     * and copyState sets it for migrated sessions.
     */
    SecureRandom random;
    KeyGenerationUtil keyGenerator;
    ManagerTransport transport;
    final static int saltLength = 10;
    /**
     * Salt generated for the request MAC in createPkiHeader; verifyProtection reuses it when a
     * response's MAC parameters carry an empty salt.
     */
    private byte[] protectionSalt;
    final static int basicMode = 4;
    /**
     * Protocol mode, compared against noExtensionsMode and against 0. Unless something assigns it,
     * it keeps the Java default of 0.
     */
    int mode;

    /**
     * Returns the key strength for an algorithm string of the form '<algorithm>' or
     * '<algorithm>-<strength>'. For example, 'dsa' is upper-cased, found in the default table and
     * gives 1024, while 'RSA-3072' gives 3072 from the text after the dash. An unknown bare name
     * such as 'AES' throws, as does a suffix that is not a number.
     */
    static int getKeySize(String algorithm)
        throws EntrustPKIXCMPException {
            if (algorithm == null) {
                throw new EntrustPKIXCMPException(
                    "Invalid asymmetric algorithm format: algorithm cannot be null");
            }
            int dash = algorithm.indexOf('-');
            if (dash < 0) {
                Integer keySize = (Integer) EntrustPKIXCMPv1.keySizeByAlgorithm
                    .get(algorithm.toUpperCase());
                if (keySize == null) {
                    throw new EntrustPKIXCMPException(new StringBuffer()
                        .append("Unsupported asymmetric algorithm: found = '")
                        .append(algorithm)
                        .append("'")
                        .toString());
                }
                return keySize.intValue();
            }
            // Only the text after the first dash is parsed, so 'RSA-1024-2' fails, and '-512'
            // gives 512 even though the name part is empty.
            try {
                return Integer.parseInt(algorithm.substring(dash + 1));
            } catch (NumberFormatException e) {
                throw new EntrustPKIXCMPException(new StringBuffer()
                    .append("Invalid asymmetric algorithm format: found = '")
                    .append(algorithm)
                    .append("', expected = '<algorithm>-<strength>' or '<algorithm>'")
                    .toString());
            }
    }

    /**
     * Returns the text before the first dash, or the whole string when there is no dash, without
     * changing its case; 'rsa-2048' gives 'rsa'.
     */
    static String getAlgorithmName(String algorithm)
        throws EntrustPKIXCMPException {
            if (algorithm == null) {
                throw new EntrustPKIXCMPException(
                    "Invalid asymmetric algorithm format: algorithm cannot be null");
            }
            int dash = algorithm.indexOf('-');
            if (dash < 0) {
                return algorithm;
            }
            return algorithm.substring(0, dash);
    }

    /**
     * The message body type this session sends; each concrete subclass supplies it.
     */
    abstract int getMessageType();

    /**
     * Drops everything learned from a previous general message response and certificate exchange,
     * so a new session cannot mix old CA data, settings or pending keys with new ones. refNum,
     * authCode, the nonces and the transport are left untouched.
     */
    void clearState() {
        certTypeSettings = null;
        certType = null;
        caProtEncCert = null;
        clientSettings = null;
        roleId = null;
        eventIdentifier = null;
        eventInfo = null;
        pendingKeyInfos = null;
        immediateCaCertificate = null;
        subCaCertificate = null;
        otherCertificates = null;
    }

    /**
     * Creates a key pair with the named provider when it offers the algorithm, or else with any
     * installed provider. When params is non-null, as it can be for ECDSA, it drives
     * initialization and keyBitLength is ignored.
     */
    KeyPair generateKeyPair(String algorithmName, int keyBitLength,
        AlgorithmParameterSpec params)
        throws GeneralSecurityException {
            KeyPairGenerator keyGen = null;
            try {
                keyGen =
                    KeyPairGenerator.getInstance(algorithmName, "Entrust");
            } catch (GeneralSecurityException e) {
                keyGen = KeyPairGenerator.getInstance(algorithmName);
            }
            if (params == null) {
                keyGen.initialize(keyBitLength);
            } else {
                keyGen.initialize(params);
            }
            KeyPair keyPair = keyGen.generateKeyPair();
            return keyPair;
    }

    /**
     * Generates the user's key pair for one key usage. The parameters come from
     * resolveAlgorithmParameters, so only ECDSA can receive non-null ones. An installed
     * keyGenerator takes over from the built-in generateKeyPair, and any GeneralSecurityException
     * is rethrown with the key usage in its message.
     */
    KeyPair generateUserKeyPair(String algorithm, int keyBitLength,
        String keyUsage, CmpSigningKeyInfo cmpSigningKeyInfo)
        throws EntrustPKIXCMPException {
            try {

                AlgorithmParameterSpec params = resolveAlgorithmParameters(
                    algorithm, cmpSigningKeyInfo);
                if (keyGenerator != null) {
                    return keyGenerator.generateKeyPair(algorithm, keyBitLength,
                        params, keyUsage);
                } else {
                    return generateKeyPair(algorithm, keyBitLength, params);
                }

            } catch (GeneralSecurityException e) {
                throw new EntrustPKIXCMPException(
                    new StringBuffer()
                        .append("Unable to generate user's key-pair (key-usage = '")
                        .append(keyUsage)
                        .append("')")
                        .toString(), e);
            }
    }

    /**
     * Decrypts the value part of an EncryptedValue with an already recovered symmetric key. The
     * cipher, key type and parameters such as an IV all come from symmAlg, which must therefore be
     * present.
     */
    byte[] decryptValue(EncryptedValue encValue, byte[] symmetricKeyBytes)
        throws EntrustPKIXCMPException {
            AlgorithmID symmAlg = encValue.getSymmAlg();
            byte[] encrypted = encValue.getEncValue();

            if (symmAlg == null) {
                throw new EntrustPKIXCMPException(
                    "'symmAlg' was not set, but required for decryption");
            }
            byte[] decrypted;
            try {
                SecretKey key = new SecretKey(symmetricKeyBytes, symmAlg
                    .getJCAKeyName());
                Cipher cipher = symmAlg.getCipherInstance();
                cipher.init(Cipher.DECRYPT_MODE, key, symmAlg
                    .getAlgorithmParameterSpec());
                decrypted = cipher.doFinal(encrypted);
            } catch (GeneralSecurityException e) {
                throw new EntrustPKIXCMPException(
                    "Unable to decrypt 'encValue'", e);
            }
            return decrypted;
    }

    /**
     * Recovers the symmetric key of an EncryptedValue by decrypting encSymmKey with the
     * recipient's private key. The key's algorithm name, for example RSA, is used as the cipher
     * transformation, trying the named provider first.
     */
    byte[] decryptSymmetricKey(EncryptedValue encValue,
        PrivateKey decryptingKey) throws EntrustPKIXCMPException {
            try {
                AlgorithmID symmAlg = encValue.getSymmAlg();
                byte[] encryptedSymmetricKey = encValue.getEncSymmKey();

                if (symmAlg == null) {
                    throw new EntrustPKIXCMPException(
                        "'symmAlg' was not set, but required for decryption");
                }
                if (encryptedSymmetricKey == null) {
                    throw new EntrustPKIXCMPException(
                        "'encSymmKey' was not set, but required for decryption");
                }
                byte[] decrypted;
                try {
                    Cipher cipher = null;
                    try {
                        cipher = Cipher.getInstance(decryptingKey
                            .getAlgorithm(), "Entrust");
                    } catch (GeneralSecurityException e) {
                        cipher = Cipher.getInstance(decryptingKey.getAlgorithm());
                    }
                    cipher.init(Cipher.DECRYPT_MODE, decryptingKey);
                    decrypted = cipher.doFinal(encryptedSymmetricKey);
                } catch (GeneralSecurityException e) {
                    throw new EntrustPKIXCMPException(
                        "Unable to decrypt 'encSymmKey'", e);
                }
                return decrypted;
            } catch (EntrustPKIXCMPException e) {
                // Every failure above, including the missing-field checks, is wrapped again here,
                // so callers see one top-level message with the specific cause chained under it.
                throw new EntrustPKIXCMPException("Unable to decrypt EncryptedValue", e);
            }
    }

    /**
     * Two-step decryption: the private key unwraps the symmetric key, and that key then decrypts
     * encValue. symmAlg, encSymmKey and encValue must all be present.
     */
    byte[] decryptEncryptedValue(EncryptedValue encValue,
        PrivateKey decryptingKey) throws EntrustPKIXCMPException {
            byte[] symmetricKeyBytes = decryptSymmetricKey(encValue,
                decryptingKey);
            return decryptValue(encValue, symmetricKeyBytes);
    }

    /**
     * Checks a SHA-1 signature over plainText with the signer's public key. The transformation is
     * 'SHA-1/' followed by the key algorithm, for example 'SHA-1/RSA'. A false result and every
     * lookup, key or signature failure all end in an EntrustPKIXCMPException.
     */
    private void verifySignature(byte[] plainText, byte[] signatureBytes,
        PublicKey pubKey) throws EntrustPKIXCMPException {
            try {
                Signature signatureInstance = null;
                String algorithm = pubKey.getAlgorithm();
                try {
                    try {
                        signatureInstance = Signature.getInstance("SHA-1/" + algorithm,
                                "Entrust");
                    } catch (Exception e) {
                        // Any failure from the named provider falls back to the first installed
                        // provider that offers the transformation; only a NoSuchAlgorithmException
                        // from this fallback reaches the handler below.
                        signatureInstance = Signature.getInstance("SHA-1/" + algorithm);
                    }
                } catch (NoSuchAlgorithmException e) {
                    throw new EntrustPKIXCMPException(
                        "Unknown signing algorithm - SHA-1/" + algorithm, e);
                }
                try {
                    signatureInstance.initVerify(pubKey);
                } catch (InvalidKeyException e) {
                    throw new EntrustPKIXCMPException(
                        "Verification key not valid", e);
                }
                signatureInstance.update(plainText);
    
                if (!signatureInstance.verify(signatureBytes)) {
                    throw new EntrustPKIXCMPException("Signed data has been modified");
                }
            } catch (SignatureException e) {
                throw new EntrustPKIXCMPException("Unable to verify signature", e);
            } catch (EntrustPKIXCMPException e) {
                throw new EntrustPKIXCMPException("Unable to verify signature", e);
            }
    }

    /**
     * Produces a SHA-1 signature over plainText with the given private key, using the same
     * transformation naming and provider fallback as verifySignature.
     */
    byte[] signData(byte[] plainText, PrivateKey signingKey)
        throws EntrustPKIXCMPException {
            try {
                Signature signatureInstance = null;
                String algorithm = signingKey.getAlgorithm();
                try {
                    try {
                        signatureInstance = Signature.getInstance("SHA-1/" + algorithm,
                                "Entrust");
                    } catch (Exception e) {
                        signatureInstance = Signature.getInstance("SHA-1/" + algorithm);
                    }
                } catch (NoSuchAlgorithmException e) {
                    throw new EntrustPKIXCMPException(
                        "Unknown signing algorithm: 'SHA-1/" + algorithm + "'", e);
                }
                try {
                    // A ConfinableKey is wrapped in a ConfinedKey before signing; any other key is
                    // passed to initSign as it is.
                    if (signingKey instanceof ConfinableKey) {
                        signatureInstance.initSign(new ConfinedKey(
                            (ConfinableKey) signingKey));
                    } else {
                        signatureInstance.initSign(signingKey);
                    }
                } catch (GeneralSecurityException e) {
                    throw new EntrustPKIXCMPException(
                        "Signing key not valid", e);
                }
                signatureInstance.update(plainText);
                return signatureInstance.sign();
            } catch (EntrustPKIXCMPException e) {
                throw new EntrustPKIXCMPException("Unable to sign data", e);
            } catch (SignatureException e) {
                throw new EntrustPKIXCMPException("Unable to sign data", e);
            }
    }

    /**
     * Computes a password-based MAC. The authentication code and the salt from the parameters are
     * joined and hashed with the parameters' one-way function for their iteration count, which
     * yields key material of the size the inner MAC needs; that key then MACs plainText. The
     * passed authenticationCode array is wiped in the finally block whether or not this succeeds,
     * so callers must not reuse it.
     */
    byte[] computePasswordBasedMac(byte[] plainText, byte[] authenticationCode,
        AlgorithmID macAlgId) throws EntrustPKIXCMPException {
            int authenticationCodeLength = 0;
            byte[] prekey = null;
            byte[] digestInput = null;
            ExtendedHasher hasher = null;
            try {
                authenticationCodeLength = authenticationCode.length;
                if (!macAlgId.getAlgorithm().equals(
                    EntrustPKIXCMPv1.passwordBasedMacOid)) {
                    throw new EntrustPKIXCMPException(
                        "Invalid algorithm identifier, must be a 'passwordBasedMac'");
                }
                // first, generate the symmetric key to use for calculating the
                // MAC
                PasswordBasedMacParameterSpec pbmac = null;
                try {
                    pbmac =
                        new PasswordBasedMacParameterSpec(macAlgId.getParameters());
                } catch (CodingException e) {
                    throw new EntrustPKIXCMPException(
                        "Invalid passwordBasedMac algorithm parameters, must be 'pbmParameters'",
                        e);
                }
                // The digest input is the code bytes followed by the salt bytes; for example, an
                // 8-byte code and a 10-byte salt give an 18-byte input.
                byte[] salt = pbmac.getSalt();
                int saltLength = salt.length;
                digestInput = new byte[authenticationCodeLength + saltLength];
                System.arraycopy(authenticationCode, 0, digestInput, 0,
                    authenticationCodeLength);
                System.arraycopy(salt, 0, digestInput,
                    authenticationCodeLength, saltLength);
                try {
                    hasher =
                        new ExtendedHasher(pbmac.getOwf()
                        .getMessageDigestInstance());
                } catch (NoSuchAlgorithmException e) {
                    throw new EntrustPKIXCMPException(
                        "Unknown digest algorithm (one-way-function) specified in the passwordBasedMac algorithm parameters",
                        e);
                }
                hasher.setInput(digestInput);
                AlgorithmID mac = pbmac.getMac();
                AlgorithmParameterSpec params = null;
                try {
                    params = mac.getAlgorithmParameterSpec();
                } catch (InvalidAlgorithmParameterException e) {
                    throw new EntrustPKIXCMPException(
                        "Unsupported mac algorithm parameters found in passwordBasedMac algorithm parameters",
                        e);
                }

                // The key length depends on the inner MAC. For cast5MAC it is the parameter's bit
                // length divided by 8 (128 bits gives 16 bytes), or 16 when the parameters are not
                // a CAST128MacParameterSpec. desEDEMAC takes 24 bytes and desMAC takes 8; any
                // other inner MAC is rejected.
                if (mac.equalOIDs(AlgorithmID.MacAlgs.cast5MAC)) {
                    int keyLength = 16;
                    try {
                        CAST128MacParameterSpec castParams =
                            (CAST128MacParameterSpec) params;
                        keyLength = castParams.getKeyLength() / 8;
                    } catch (ClassCastException e) {}
                    prekey =
                        hasher.getOutput(keyLength, pbmac.getIterationCount());
                } else if (mac.equalOIDs(AlgorithmID.MacAlgs.desEDEMAC)) {
                    prekey = hasher.getOutput(24, pbmac.getIterationCount());
                } else if (mac.equalOIDs(AlgorithmID.MacAlgs.desMAC)) {
                    prekey = hasher.getOutput(8, pbmac.getIterationCount());
                } else {
                    throw new EntrustPKIXCMPException(new StringBuffer()
                        .append("Unsupported mac algorithm found in the passwordBasedMac algorithm parameters: ")
                        .append(mac.toMessageString())
                        .toString());
                }
                SecretKey key = new SecretKey(prekey, mac.getJCAKeyName());
                // now use our key to generate the mac
                Mac macInstance = mac.getMacInstance();
                macInstance.init(key, params);
                return macInstance.doFinal(plainText);
            } catch (EntrustPKIXCMPException e) {
                throw new EntrustPKIXCMPException("MAC creation failed", e);
            } catch (GeneralSecurityException e) {
                throw new EntrustPKIXCMPException("MAC creation failed", e);
            } finally {
                // Cleanup runs on every exit, so the password-derived digest input and the hasher
                // state do not outlive the call.
                SecureUtils.wipe(authenticationCode);
                authenticationCode = null;
                authenticationCodeLength = 0;
                SecureUtils.wipe(digestInput);
                digestInput = null;
                if (hasher != null) {
                    hasher.wipe();
                }
            }
    }

    /**
     * Ends a transaction: it wipes and drops the reference number and authorization code, forgets
     * the signing key info and the verifier, and closes the transport session. Session data such
     * as clientSettings stays until clearState runs.
     */
    void endTransaction() {
        if (this.refNum != null) {
            this.refNum.wipe();
            this.refNum = null;
        }
        if (this.authCode != null) {
            this.authCode.wipe();
            this.authCode = null;
        }
        this.cmpSigningKeyInfo = null;
        this.certVerifier = null;
        this.transport.endSession();
    }

    /**
     * Frame type for messages that open a new transport session; see sendFrame.
     */
    private static final byte newSessionFrameCode = 0;

    /**
     * Writes one framed message: a 4-byte big-endian length that counts the type byte plus the
     * payload, a 1-byte frame type, then the DER bytes. Any message other than pkiconf or error
     * opens a new transport session first; those two stay in the current session and use the
     * sessionless code.
     */
    void sendFrame(byte[] frameData, int messageType)
        throws EntrustPKIXCMPException {
            int frameType;
            // pkiconf (19) and error (23) continue the current session
            if (messageType != 19 && messageType != 23) {
                frameType = EntrustPKIXCMPv1.newSessionFrameCode;
                this.transport.beginNewSession();
            } else {
                frameType = EntrustPKIXCMPv1.sessionlessFrameCode;
            }
            // For a 300-byte message the buffer is 305 bytes long, the length field holds 301 (00
            // 00 01 2D), and byte 4 is the frame type.
            int frameSize = frameData.length;
            byte[] prefix = new byte[(frameSize + 5)];
            frameSize++;
            prefix[0] = (byte) (frameSize >>> 24);
            prefix[1] = (byte) (frameSize >>> 16);
            prefix[2] = (byte) (frameSize >>> 8);
            prefix[3] = (byte) frameSize;
            prefix[4] = (byte) frameType;
            System.arraycopy(frameData, 0, prefix, 5, frameData.length);
            try {
                OutputStream outputStream = this.transport.getOutputStream();
                outputStream.write(prefix);
                outputStream.flush();
            } catch (IOException e) {
                throw new EntrustPKIXCMPException(
                    "Failed sending PKIX-CMP message", e);
            } catch (NullPointerException e) {
                throw new EntrustPKIXCMPException(
                    "The connection with the Security Manager is not open; IP/port may be invalid or the Security Manager may not be running");
            }
    }

    /**
     * Reads one response from the transport and fails on an exception or a null buffer. It then
     * DER-decodes the bytes into a PKIMessage and traces the raw bytes under the decoded body
     * type. Authentication and header checks happen later, in validateResponse.
     */
    PKIMessage receiveMessage() throws EntrustPKIXCMPException {
        byte[] responseBuffer = null;
        try {
            responseBuffer = this.transport.readPKIXCMPResponse(true);
        } catch (Exception e) {
            throw new EntrustPKIXCMPException(
                "Failed receiving PKIX-CMP message", e);
        }
        if (responseBuffer == null) {
            throw new EntrustPKIXCMPException(
                "Failed receiving PKIX-CMP message");
        }
        PKIMessage response = null;
        try {
            response = new PKIMessage(DerCoder.decode(responseBuffer));
        } catch (CodingException e) {
            throw new EntrustPKIXCMPException(
                "Error occured while ANS1 decoding PKIX-CMP response", e);
        }
        dumpMessage(responseBuffer, response.getBody().getType());
        return response;
    }

    /**
     * Encodes a request, traces it and frames it; the body type decides both the trace file name
     * and whether a new transport session begins.
     */
    void sendPkiMessage(PKIMessage message) throws EntrustPKIXCMPException {
        int messageType = message.getBody().getType();
        byte[] encodedMsg = DerCoder.encode(message.toASN1Object());
        dumpMessage(encodedMsg, messageType);
        sendFrame(encodedMsg, messageType);
    }

    /**
     * Accepts only status 0 or 1; a status of 2, for example, throws with the status info's
     * message string.
     */
    void checkStatusInfo(PKIStatusInfo statusInfo)
        throws EntrustPKIXCMPException {
            int status = statusInfo.getStatus();
            // 0 = accepted, 1 = granted with modifications
            if (status != 0 && status != 1) {
                throw new EntrustPKIXCMPException(new StringBuffer()
                    .append("The certificate request was not granted, the following status information was returned: ")
                    .append(statusInfo.toMessageString())
                    .toString());
            }
    }

    /**
     * Authenticates a response before it is used. It first sorts the extraCerts, which also resets
     * and refills the CA certificate fields, then requires a protection algorithm and a protection
     * value. The protected part is the DER of the header plus body, rebuilt from the response.
     * With an authentication code the MAC is recomputed and compared; with a verifier the
     * signature is checked with the CMP verification certificate, which is then validated against
     * the verifier's store. Both checks run when both are given.
     */
    private void verifyProtection(PKIMessage response,
        SecureStringBuffer authenticationCode, ValidationInfo certVerifier)
        throws EntrustPKIXCMPException {
            // first, find all of the certs in this message
            PKIHeader responseHeader = response.getHeader();
            Name sender = null;
            try {
                // The cast throws unless the sender is a directory name, and any exception here is
                // reported with the same message.
                sender = (Name) responseHeader.getSender().getName();
            } catch (Exception e) {
                throw new EntrustPKIXCMPException(
                    "The sender of the message must be a 'directoryName'");
            }
            classifyCertificates(response.getExtraCerts(), responseHeader
                .getSenderKID(), sender);
            try {
                AlgorithmID protectionAlgorithmId = responseHeader.getProtectionAlg();
                if (protectionAlgorithmId == null) {
                    throw new EntrustPKIXCMPException(
                        "Response does not contain a protection algorithm");
                }
                byte[] protection = response.getProtection();
                if (protection == null) {
                    throw new EntrustPKIXCMPException("Response was not protected");
                }
                byte[] encodedResponseBody = DerCoder.encode(new PKIMessage(
                    response.getHeader(), response.getBody()).toASN1Object());
                if (authenticationCode != null) {
                    PasswordBasedMacParameterSpec pbmac = null;
                    try {
                        pbmac =
                            new PasswordBasedMacParameterSpec(protectionAlgorithmId
                            .getParameters());
                    } catch (CodingException e) {
                        throw new EntrustPKIXCMPException(
                            "Protection algorithm identifier contains an invalid PBMParameter",
                            e);
                    }
                    // A response MAC with an empty salt is checked using the salt this client put
                    // in its own request, keeping the response's one-way function, iteration count
                    // and inner MAC.
                    if (pbmac.getSalt().length == 0) {
                        pbmac = new PasswordBasedMacParameterSpec(this.protectionSalt,
                            pbmac.getOwf(), pbmac.getIterationCount(), pbmac
                            .getMac());
                        protectionAlgorithmId =
                            new AlgorithmID(EntrustPKIXCMPv1.passwordBasedMacOid);
                        protectionAlgorithmId.setParameters(pbmac.toASN1Object());
                    }
                    byte[] computedProtection = null;
                    try {
                        computedProtection =
                            computePasswordBasedMac(encodedResponseBody,
                            authenticationCode.toASCIIByteArray(), protectionAlgorithmId);
                    } catch (EntrustPKIXCMPException e) {
                        throw new EntrustPKIXCMPException(
                            "Error occured while recalculatiing the MAC on the response",
                            e);
                    }
                    if (!Arrays.equals(computedProtection, protection)) {
                        throw new EntrustPKIXCMPException("Response has been tampered");
                    }
                }
                if (certVerifier != null) {
                    if (cmpVerificationCertificate == null) {
                        throw new EntrustPKIXCMPException(
                            "Response does not contain a CMP-Verification certificate");
                    } else {
                        verifySignature(encodedResponseBody, protection,
                            cmpVerificationCertificate.getPublicKey());
                        try {
                            certVerifier.getCertificateStore().validate(
                                cmpVerificationCertificate);
                        } catch (CertificationException e) {
                            throw new EntrustPKIXCMPException(
                                new StringBuffer()
                                    .append("Could not validate the a CMP-Verification certificate '")
                                    .append(
                                        cmpVerificationCertificate
                                            .getSerialNumber())
                                    .append("' that signed the message")
                                    .toString(), e);
                        }
                    }
                }
            } catch (EntrustPKIXCMPException e) {
                throw new EntrustPKIXCMPException(
                    "The protection on the response could not be verified", e);
            }
    }

    /**
     * Largest allowed difference between a response's messageTime and local time: 7,200,000 ms,
     * which is two hours.
     */
    private static final int maxClockSkewMillis = 7200000;
    /**
     * Frame type used for pkiconf and error messages, which do not open a new transport session.
     */
    private static final byte sessionlessFrameCode = 5;

    /**
     * Checks a response header against this client's state. The version must be 1, a messageTime
     * that is present must lie within two hours of local time, a transactionID that is present
     * must equal the one sent, and a recipNonce that is present must equal the sender nonce sent.
     * The responder's sender nonce is stored as recipientNonce so that the next header echoes it.
     */
    private void validateHeader(PKIHeader header) throws EntrustPKIXCMPException {
        try {

            int expectedVersion = 1;
            int pvno = header.getPvno();
            if (pvno != expectedVersion) {
                throw new EntrustPKIXCMPException(new StringBuffer()
                    .append("Invalid PKIX message version: found = ")
                    .append(pvno)
                    .append(", expected = ")
                    .append(expectedVersion)
                    .toString());
            }
            // messageTime is an optional field - if included, check it for
            // freshness
            Date messageTime = header.getMessageTime();
            if (messageTime != null) {
                long currentTime = System.currentTimeMillis();
                if (Math.abs(messageTime.getTime() - currentTime) > EntrustPKIXCMPv1.maxClockSkewMillis) {
                    throw new EntrustPKIXCMPException(
                        "There is more than a "
                            + EntrustPKIXCMPv1.maxClockSkewMillis
                            + " millisecond time difference between the client and the server");
                }
            }
            // if the responder included a transactionID, we need to validate it
            // matches what we sent out
            byte[] transactionID = header.getTransactionID();
            if (transactionID != null) {
                if (!Arrays.equals(transactionID, this.transactionId)) {
                    throw new EntrustPKIXCMPException(
                        "The transaction ID received does not match the transaction ID sent.");
                }
            }
            // the responder's sender nonce becomes our recipient nonce
            byte[] nonce = header.getSenderNonce();
            if (nonce != null) {
                this.recipientNonce = nonce;
            }
            // the responder's recipient nonce must match the sender nonce we
            // sent
            nonce = header.getRecipNonce();
            if ((nonce != null) && (!Arrays.equals(nonce, this.senderNonce))) {
                throw new EntrustPKIXCMPException(
                    "The recipient nonce received does not match the sender nonce sent.");
            }
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Problem with received PKIHeader", e);
        }
    }

    /**
     * Common checks for any response. An error body is turned into an exception first. Protection
     * and header checks run only when an authentication code or a verifier is given. Finally the
     * body type must be one above the request's; for example, a type 21 general message needs a
     * type 22 reply.
     */
    void validateResponse(PKIMessage request, PKIMessage response,
        SecureStringBuffer authenticationCode, ValidationInfo certVerifier)
        throws EntrustPKIXCMPException {
            // first, check for errors (23 = error body)
            int responseBodyType = response.getBody().getType();
            if (responseBodyType == 23) {
                raiseErrorMessage((ErrorMsgContent) response.getBody()
                    .getValue());
            }

            if (authenticationCode != null || certVerifier != null) {

                // verify protection before processing message
                verifyProtection(response, authenticationCode, certVerifier);

                // validate the responseHeader fields
                validateHeader(response.getHeader());
            }
            // check that the response is valid
            int requestBodyType = request.getBody().getType();
            if (responseBodyType != requestBodyType + 1) {
                throw new EntrustPKIXCMPException(
                    new StringBuffer()
                        .append("Invalid response received for '")
                        .append(PKIBody.typeName[requestBodyType])
                        .append("' message: expecting = '")
                        .append(PKIBody.typeName[requestBodyType + 1])
                        .append("', found = '")
                        .append(PKIBody.typeName[responseBodyType])
                        .append("'")
                        .toString());
            }
    }

    /**
     * True when keyID equals the certificate's subject key identifier and no verification
     * certificate has been chosen yet, so the first match in extraCerts wins and later matches are
     * sorted like any other certificate. A missing keyID or a missing extension means no match.
     */
    private boolean matchesKeyIdentifier(X509Certificate cert, byte[] keyID)
        throws EntrustPKIXCMPException {
            if (keyID == null) {
                return false;
            }
            if (this.cmpVerificationCertificate != null) {
                // a cmp-verification certificate was already found
                return false;
            }
            SubjectKeyIdentifier subjectKeyIdentifier = null;
            try {
                subjectKeyIdentifier =
                    (SubjectKeyIdentifier) cert
                    .getExtension(SubjectKeyIdentifier.oid);
            } catch (Exception e) {
                throw new EntrustPKIXCMPException(new StringBuffer()
                    .append("Unable to extract the extensions from certificate '")
                    .append(cert.getSerialNumber())
                    .append("'")
                    .toString(), e);
            }
            if (subjectKeyIdentifier == null) {
                return false;
            }
            if (Arrays.equals(keyID, subjectKeyIdentifier.get())) {
                return true;
            }
            return false;
    }

    /**
     * True only when the certificate has a KeyUsage extension with keyCertSign set; a certificate
     * without KeyUsage is not treated as a CA.
     */
    private boolean hasCertSignUsage(X509Certificate cert)
        throws EntrustPKIXCMPException {
            KeyUsage keyUsage = null;
            try {
                keyUsage = (KeyUsage) cert.getExtension(KeyUsage.oid);
            } catch (Exception e) {
                throw new EntrustPKIXCMPException(new StringBuffer()
                    .append("Unable to extract the extensions from certificate '")
                    .append(cert.getSerialNumber())
                    .append("'")
                    .toString(), e);
            }
            if (keyUsage == null) {
                return false;
            }
            int usage = keyUsage.get();
            // keyCertSign bit
            if ((usage & 0x20) == 0) {
                return false;
            }
            return true;
    }

    /**
     * Treats a certificate as self-signed when issuer equals subject, a subject key identifier
     * exists, and the authority key identifier, if it carries a key ID, equals that subject key
     * identifier. A null certificate, or one without a subject key identifier, returns false.
     */
    private boolean isSelfSigned(X509Certificate cert)
        throws EntrustPKIXCMPException {
            if (cert == null) {
                return false;
            }
            // first, compare the subject and the issuer
            if (!cert.getIssuerDN().equals(cert.getSubjectDN())) {
                return false;
            }
            // second, try and validate the KeyIdentifier - only if the
            // AuthorityKeyIdentifier
            // extension exists in the certificate
            SubjectKeyIdentifier subjectKeyIdentifier = null;
            try {
                subjectKeyIdentifier =
                    (SubjectKeyIdentifier) cert
                    .getExtension(SubjectKeyIdentifier.oid);
            } catch (Exception e) {
                throw new EntrustPKIXCMPException(new StringBuffer()
                    .append("Unable to extract the extensions from certificate '")
                    .append(cert.getSerialNumber())
                    .append("'")
                    .toString(), e);
            }
            if (subjectKeyIdentifier == null) {
                return false;
            }
            AuthorityKeyIdentifier authorityKeyId = null;
            try {
                authorityKeyId =
                    (AuthorityKeyIdentifier) cert
                    .getExtension(AuthorityKeyIdentifier.oid);
            } catch (Exception e) {
                throw new EntrustPKIXCMPException(new StringBuffer()
                    .append("Unable to extract the extensions from certificate '")
                    .append(cert.getSerialNumber())
                    .append("'")
                    .toString(), e);
            }
            // Without an authority key identifier, or with one that has no key ID, the name match
            // alone decides.
            if (authorityKeyId == null) {
                return true;
            }
            byte[] authKeyIdentifier = authorityKeyId.getKeyIdentifier();
            if (authKeyIdentifier == null) {
                return true;
            }
            if (Arrays.equals(authKeyIdentifier, subjectKeyIdentifier.get())) {
                return true;
            }
            return false;
    }

    /**
     * Sorts a response's extraCerts. The senderKID match becomes the CMP verification certificate.
     * Of the rest, only certificate-signing ones are kept: the one whose subject is the response
     * sender becomes the immediate CA, with the last such certificate winning, and the others go
     * to otherCertificates. Certificates that pass neither test are dropped, and with no
     * extraCerts all three fields end up empty.
     */
    private void classifyCertificates(X509Certificate[] certs, byte[] keyID,
        Name senderName) throws EntrustPKIXCMPException {
            this.cmpVerificationCertificate = null;
            this.immediateCaCertificate = null;
            this.subCaCertificate = null;
            this.otherCertificates = new ArrayList();

            if (certs == null) {
                return;
            }
            X509Certificate cert;
            int certCount = certs.length;
            for (int i = 0; i < certCount; i++) {
                cert = certs[i];
                if (matchesKeyIdentifier(cert, keyID)) {
                    this.cmpVerificationCertificate = cert;
                    continue;
                }
                if (!hasCertSignUsage(cert)) {
                    continue;
                }
                // senderName is the response header's sender, so the CA that sent the message is
                // taken as the user's immediate CA.
                if (senderName.equals(cert.getSubjectDN())) {
                    this.immediateCaCertificate = cert;
                } else {
                    this.otherCertificates.add(cert);
                }
            }
    }

    /**
     * Searches the CA certificates for the first self-signed one with keyCertSign and stops there.
     * It becomes the immediate CA if none was found in extraCerts; otherwise it is stored as
     * subCaCertificate. Throws when the immediate CA is still unknown afterward, which also covers
     * a null or empty array when none was found earlier.
     */
    void findImmediateCa(X509Certificate[] caCerts)
            throws EntrustPKIXCMPException {
        X509Certificate cert;
        int certCount = caCerts == null ? 0 : caCerts.length;
        for (int i = 0; i < certCount; i++) {
            cert = caCerts[i];
            if (!hasCertSignUsage(cert))
                continue;
            if (!isSelfSigned(cert))
                continue;
            if (this.immediateCaCertificate == null) {
                this.immediateCaCertificate = cert;
            } else {
                this.subCaCertificate = cert;
            }
            break;
        }
        if (this.immediateCaCertificate == null) {
            throw new EntrustPKIXCMPException(
                    "The CA certificate of the user's immediate CA was not found in the response");
        }
    }

    /**
     * Subclasses check the certificate response against the requests and take the issued
     * certificates and keys from it.
     */
    abstract void processCertResponse(CertReqMsg[] certReqs,
        CertRepMessage certRep) throws EntrustPKIXCMPException;

    /**
     * Always throws, chaining the received ErrorMsgContent into the exception; the perform methods
     * test causedBySecurityManagerError to avoid replying to it with an error of their own.
     */
    private void raiseErrorMessage(ErrorMsgContent receivedError)
        throws EntrustPKIXCMPException {
            throw new EntrustPKIXCMPException(
                new StringBuffer()
                    .append("The CA returned the following error message: ")
                    .append(receivedError.toMessageString())
                    .toString(), receivedError);
    }

    /**
     * Handles a signed certificate response. It validates the response with the verifier only,
     * lets the subclass process it, then marks the certificate record of each CmpSigningKeyInfo in
     * certSigningKeys as used. When that record has a serial number, the record of the
     * pendingKeyInfos entry at the same index gets that number plus one, so 4 becomes 5. Entries
     * of other types are skipped.
     */
    void processCertificateResponses(PKIMessage certReq, PKIMessage certRep,
        ValidationInfo certVerifier, List certSigningKeys)
        throws EntrustPKIXCMPException {
            this.validateResponse(certReq, certRep, null, certVerifier);

            this.processCertResponse((CertReqMsg[]) certReq.getBody()
                .getValue(), (CertRepMessage) certRep.getBody().getValue());

            // update all the re-used key info objects
            int keyInfoCount = certSigningKeys.size();
            for (int i = 0; i < keyInfoCount; i++) {
                CertRecord certRecord;
                try {
                    certRecord = ((CmpSigningKeyInfo) certSigningKeys.get(i)).getCertRecord();
                } catch (ClassCastException e) {
                    continue;
                }
                certRecord.setUsed(Boolean.TRUE);
                Integer serialNumber = certRecord.getSerialNumber();
                if (serialNumber != null) {
                    ((CmpSigningKeyInfo) pendingKeyInfos.get(i)).getCertRecord()
                        .setSerialNumber(new Integer(serialNumber.intValue() + 1));
                }
            }
    }

    /**
     * Subclasses handle the response to a key recovery request.
     */
    abstract void processGeneralResponse(PKIMessage generalRequest,
        PKIMessage generalResponse, SecureStringBuffer authenticationCode)
        throws EntrustPKIXCMPException;

    /**
     * Handles an initialization response that is checked only by the MAC from authenticationCode,
     * then passes the requests and the response body to processCertResponse.
     */
    void processUnprotectedResponse(PKIMessage generalRequest,
        PKIMessage generalResponse, SecureStringBuffer authenticationCode)
        throws EntrustPKIXCMPException {
            validateResponse(
                    generalRequest, generalResponse, authenticationCode, null);
            processCertResponse(
                    (CertReqMsg[]) generalRequest.getBody().getValue(),
                    (CertRepMessage) generalResponse.getBody().getValue());
    }

    /**
     * Reads the info entries of a general message response into session fields, then checks that
     * the required ones arrived. Client info and the CA protocol encryption certificate are read
     * and required in every mode. In noExtensionsMode the other types are ignored and not
     * required. In mode 0 the five optional entries may all be missing together; otherwise each of
     * them must be present. Entries without a value are skipped.
     */
    private void processGeneralMessageResponse(PKIMessage generalRequest,
        PKIMessage generalResponse, SecureStringBuffer authenticationCode,
        ValidationInfo certVerifier) throws EntrustPKIXCMPException {
            validateResponse(generalRequest, generalResponse,
                authenticationCode, certVerifier);
            // check the optional fields returned and capture them for use later
            InfoTypeAndValue[] returnedInfo =
                (InfoTypeAndValue[]) generalResponse.getBody().getValue();
            try {
                ObjectID infoType;
                ASN1Object infoValue;
                int length = returnedInfo.length;
                for (int i = 0; i < length; i++) {
                    infoType = returnedInfo[i].getType();
                    infoValue = returnedInfo[i].getValue();
                    if (infoValue == null) {
                        continue;
                    }
                    if (infoType.equals(EntrustClientInfo.oid)) {
                        EntrustClientInfo clientInfo =
                            new EntrustClientInfo(infoValue);
                        this.clientSettings =
                            new ClientSettings(clientInfo);
                    } else if (infoType.equals(CAProtEncCert.oid)) {
                        this.caProtEncCert =
                            new CAProtEncCert(infoValue).getCAProtEncCert();
                    } else if (this.mode == EntrustPKIXCMPv1.noExtensionsMode) {
                        continue;
                    } else if (infoType.equals(EntrustCertPolicy.oid)) {
                        EntrustCertPolicy polInfo =
                            new EntrustCertPolicy(infoValue);
                        this.certTypeSettings =
                            new EntrustCertTypeSettings(polInfo.getCertPolicy());
                    } else if (infoType.equals(EntrustCertType.oid)) {
                        this.certType =
                            new EntrustCertType(infoValue);
                    } else if (infoType.equals(EntrustRoleId.oid)) {
                        this.roleId =
                            new EntrustRoleId(infoValue);
                    } else if (infoType.equals(EntrustEventIdentifier.oid)) {
                        this.eventIdentifier =
                            new EntrustEventIdentifier(infoValue);
                    } else if (infoType.equals(EntrustEventInfo.oid)) {
                        this.eventInfo =
                            new EntrustEventInfo(infoValue);
                    }
                }
            } catch (Exception e) {
                throw new EntrustPKIXCMPException(
                    "Unable to extract the information from the general message response", e);
            }
            // The missing item's name is carried as the exception message and becomes part of the
            // error text.
            try {
                if (clientSettings == null) {
                    throw new Exception("Entrust Client Information");
                } else if (caProtEncCert == null) {
                    throw new Exception("CA Protocol Encryption Certificate");
                }
            } catch (Exception e) {
                throw new EntrustPKIXCMPException(
                    new StringBuffer()
                        .append("'")
                        .append(e.getMessage())
                        .append("' was requested by not returned by the Security Manager")
                        .toString());
            }
            // In this mode only the two items checked above are required.
            if (this.mode == EntrustPKIXCMPv1.noExtensionsMode) {
                return;
            }
            // in mode 0 the optional fields may be absent altogether
            if (this.mode == 0 && this.certTypeSettings == null
                    && this.certType == null && this.roleId == null
                    && this.eventIdentifier == null && this.eventInfo == null) {
                return;
            }
            try {
                if (certTypeSettings == null) {
                    throw new Exception("Entrust Certificate Policy");
                } else if (certType == null) {
                    throw new Exception("Entrust Certificate Type Identifier");
                } else if (roleId == null) {
                    throw new Exception("Entrust Role Identifier");
                } else if (eventIdentifier == null) {
                    throw new Exception("Entrust Event Identifier");
                } else if (eventInfo == null) {
                    throw new Exception("Entrust Event Information");
                }
            } catch (Exception e) {
                throw new EntrustPKIXCMPException(
                    new StringBuffer()
                        .append("'")
                        .append(e.getMessage())
                        .append("' was requested by not returned by the Security Manager 7.0")
                        .toString());
            }
    }

    /**
     * Builds a signature proof-of-possession for a new signing key. With an authentication code,
     * the POPO input carries a password-based MAC over the encoded public key, using a fresh
     * random 10-byte salt; without one, it names the subject. The DER of that input is signed with
     * the new private key, and the signature algorithm is derived from that same key.
     */
    ProofOfPossession createProofOfPossession(KeyPair keyPair,
        SecureStringBuffer authenticationCode, Principal subjectDN)
        throws EntrustPKIXCMPException {
            try {
                POPOSigningKeyInput popoSki = null;
                POPOSigningKey popo;
                if (authenticationCode != null) {
                    AlgorithmID macAlgorithmId = newMacAlgorithmId(new byte[10]);
                    byte[] mac = computePasswordBasedMac(keyPair.getPublic()
                                .getEncoded(), authenticationCode
                                .toASCIIByteArray(), macAlgorithmId);
                    PKMACValue macValue = new PKMACValue(macAlgorithmId, mac);
                    popoSki =
                        new POPOSigningKeyInput(macValue, keyPair.getPublic());
                } else {
                    GeneralName userGn =
                        new GeneralName(GeneralName.directoryName, subjectDN);
                    popoSki =
                        new POPOSigningKeyInput(userGn, keyPair.getPublic());
                }
                byte[] encodedPopoSki =
                    DerCoder.encode(popoSki.toASN1Object());
                byte[] popoSigningKeySignature =
                    signData(encodedPopoSki, keyPair.getPrivate());
                AlgorithmID signingKeySignatureAlg =
                    getSignatureAlgorithm(keyPair.getPrivate());
                popo =
                    new POPOSigningKey(signingKeySignatureAlg,
                    popoSigningKeySignature);
                popo.setPOPOSKInput(popoSki);
                // 1 = signature proof-of-possession
                return new ProofOfPossession(
                    1,
                    popo);
            } catch (EntrustPKIXCMPException e) {
                throw new EntrustPKIXCMPException(
                    "Unable to create proof-of-possession for the signing-key",
                    e);
            }
    }

    /**
     * Maps a key algorithm name to its SHA-1 signature algorithm. The match is case-sensitive, so
     * 'rsa' is rejected here even though createPrivateKey accepts it.
     */
    AlgorithmID getSignatureAlgorithm(Key key) throws EntrustPKIXCMPException {
        String algorithm = key.getAlgorithm();
        if (algorithm.equals("RSA")) {
            return AlgorithmID.SignatureAlgs.sha1WithRSAEncryption;
        }
        if (algorithm.equals("DSA")) {
            return AlgorithmID.SignatureAlgs.dsaWithSHA1;
        }
        if (algorithm.equals("ECDSA")) {
            return AlgorithmID.SignatureAlgs.ecdsaWithSHA1;
        }
        throw new EntrustPKIXCMPException(
            "Unsupported signing algorithm: found = '" + algorithm
                + ", supported = 'RSA' 'DSA' 'ECDSA'");
    }

    void setKeyGenerator(KeyGenerationUtil keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    /**
     * Accepts only ECParameters. A null passes the cast and clears the setting, while any other
     * spec type throws IllegalArgumentException.
     */
    void setEcParameters(AlgorithmParameterSpec params)
        throws IllegalArgumentException {
            try {
                ECParameters ecParams = (ECParameters) params;
                this.ecParameters = ecParams;
            } catch (ClassCastException e) {
                throw new IllegalArgumentException(
                    "Currently only ECDSA parameters can be set - ECParameters");
            }
    }

    /**
     * Fills the caller's salt array with random bytes, so the array's length sets the salt length
     * and the caller keeps the bytes. It then wraps the salt with SHA-1, 1000 iterations and
     * desEDEMAC into a passwordBasedMac identifier.
     */
    AlgorithmID newMacAlgorithmId(byte[] salt) {
        this.random.nextBytes(salt);
        PasswordBasedMacParameterSpec pbmacParams =
            new PasswordBasedMacParameterSpec(salt,
                EntrustPKIXCMPv1.digestAlgorithm,
                EntrustPKIXCMPv1.defaultIterationCount,
                EntrustPKIXCMPv1.desEdeMacAlgorithm);
        AlgorithmID macAlgId =
            new AlgorithmID(EntrustPKIXCMPv1.passwordBasedMacOid);
        macAlgId.setParameters(pbmacParams.toASN1Object());
        return macAlgId;
    }

    /**
     * Returns parameters for generating a key of the named algorithm, and null for anything other
     * than ECDSA (matched case-insensitively). For ECDSA, explicitly set ecParameters win;
     * otherwise the EC parameters of the CMP signing certificate's key are reused when that key is
     * ECDSA. Any failure there gives null, and generation then falls back to the bit length.
     */
    AlgorithmParameterSpec resolveAlgorithmParameters(String algorithm,
        CmpSigningKeyInfo cmpSigningKeyInfo) {
            AlgorithmParameterSpec algParams = null;
            if (algorithm.equalsIgnoreCase("ECDSA")) {
                if (this.ecParameters != null) {
                    algParams = this.ecParameters;
                } else if (cmpSigningKeyInfo != null) {
                    try {
                        Key signingKey =
                                cmpSigningKeyInfo.getCertificate()
                                        .getPublicKey();
                        if (signingKey.getAlgorithm().equalsIgnoreCase("ECDSA")) {
                            ECDSAPublicKey ecdsaSigningKey = (ECDSAPublicKey) signingKey;
                            algParams = ecdsaSigningKey.getECParameters();
                        }
                    } catch (Exception e) {
                        algParams = null;
                    }
                }
            }
            return algParams;
    }

    /**
     * Returns the subject key identifier bytes; when the extension is missing, the failure inside
     * the try is reported as an extraction error.
     */
    private byte[] getSubjectKeyId(X509Certificate cert)
        throws EntrustPKIXCMPException {
            try {
                SubjectKeyIdentifier subjectKeyIdentifier =
                    (SubjectKeyIdentifier) cert
                    .getExtension(SubjectKeyIdentifier.oid);
                return subjectKeyIdentifier.get();
            } catch (Exception e) {
                throw new EntrustPKIXCMPException(
                    "Unable to extract keyID from the certificate", e);
            }
    }

    /**
     * Decodes private key bytes for RSA, DSA or ECDSA, matching the name case-insensitively; any
     * other name throws InvalidKeyException.
     */
    PrivateKey createPrivateKey(byte[] keyBytes, String algorithm)
        throws InvalidKeyException {
            if (algorithm.equalsIgnoreCase("RSA")) {
                return new RSAPrivateKey(keyBytes);
            } else if (algorithm.equalsIgnoreCase("DSA")) {
                return new DSAPrivateKey(keyBytes);
            } else if (algorithm.equalsIgnoreCase("ECDSA")) {
                return new ECDSAPrivateKey(keyBytes);
            }
            throw new InvalidKeyException(new StringBuffer()
                .append("Unsupported algorithm: found = '")
                .append(algorithm)
                .append(", supported = 'RSA' 'DSA' 'ECDSA'")
                .toString());
    }

    /**
     * Per-exchange identifiers. createGeneralMessage draws transactionId and senderNonce,
     * validateHeader checks responses against them and stores the peer's nonce in recipientNonce,
     * and createPkiHeader copies all three into each header.
     */
    byte[] transactionId;
    byte[] senderNonce;
    byte[] recipientNonce;

    /**
     * Builds the header used by requests. Without a user certificate, sender and recipient are
     * both empty directory names; with one, they are the user and CA names. An authentication code
     * means password-based MAC protection, with a fresh salt kept in protectionSalt and the code's
     * ASCII bytes as senderKID. Otherwise the signature algorithm and subject key identifier come
     * from userCert, which must then be present.
     */
    PKIHeader createPkiHeader(SecureStringBuffer authenticationCode,
        X509Certificate userCert, Name user, Name ca)
        throws EntrustPKIXCMPException {
            try {
                GeneralName sender;
                GeneralName recipient;
                if (userCert == null) {
                    sender =
                        recipient =
                            new GeneralName(GeneralName.directoryName, new Name());
                } else {
                    sender = new GeneralName(GeneralName.directoryName, user);
                    recipient = new GeneralName(GeneralName.directoryName, ca);
                }
                PKIHeader header = new PKIHeader(sender, recipient);
                if (authenticationCode != null) {
                    this.protectionSalt = new byte[EntrustPKIXCMPv1.saltLength];
                    header.setProtectionAlg(newMacAlgorithmId(protectionSalt));
                    header
                        .setSenderKID(authenticationCode.toASCIIByteArray());
                } else {
                    header
                        .setProtectionAlg(getSignatureAlgorithm(userCert
                            .getPublicKey()));
                    header.setSenderKID(getSubjectKeyId(userCert));
                }
                Date messageTime = new Date();
                header.setMessageTime(messageTime);
                header.setTransactionID(transactionId);
                header.setSenderNonce(senderNonce);
                if (recipientNonce != null) {
                    header.setRecipNonce(recipientNonce);
                }
                header.setFreeText(freeText);
                if (this.mode != EntrustPKIXCMPv1.noExtensionsMode) {
                    header.addGeneralInfo(applicationInfo);
                }
                return header;
            } catch (EntrustPKIXCMPException e) {
                throw new EntrustPKIXCMPException(
                    "Unable to create the PKIHeader", e);
            }
    }

    abstract PKIMessage buildErrorMessage(String text)
        throws EntrustPKIXCMPException;

    abstract PKIMessage buildConfirmationMessage()
        throws EntrustPKIXCMPException;

    abstract PKIMessage buildKeyRecoveryRequest(SecureStringBuffer refNum,
        SecureStringBuffer authCode) throws EntrustPKIXCMPException;

    abstract PKIMessage buildInitializationRequest(SecureStringBuffer refNum,
        SecureStringBuffer authCode) throws EntrustPKIXCMPException;

    ArrayList pendingKeyInfos;
    /**
     * Builds the opening general message of a session. The first buffer, when given, selects MAC
     * protection and supplies the senderKID, while authCode is the MAC secret; without it, the
     * message is signed with userKey. The body asks for client info and the CA protocol encryption
     * certificate, plus five extension types unless mode is noExtensionsMode. Protection is
     * computed over the DER of the message before that protection is set.
     */
    private PKIMessage createGeneralMessage(SecureStringBuffer authenticationCode,
        SecureStringBuffer authCode, PrivateKey userKey,
        X509Certificate userCert, Name userName, Name caName,
        EntrustEventIdentifier eventIdentifier) throws EntrustPKIXCMPException {
            try {
                // fresh sender nonce and transaction ID for this exchange
                this.senderNonce = new byte[nonceLength];
                random.nextBytes(senderNonce);

                // A new exchange has no peer nonce yet, so the first header carries no recipNonce.
                this.recipientNonce = null;

                byte[] randomBytes = new byte[4];
                random.nextBytes(randomBytes);
                // The transaction ID is the decimal text of the absolute value of four random
                // bytes read as a signed integer. For example, bytes 80 00 00 00 give -2147483648,
                // so the ID is the ten ASCII digits 2147483648.
                this.transactionId =
                    Util.toASCIIBytes((new BigInteger(randomBytes)).abs()
                    .toString());
                PKIHeader requestHeader =
                    createPkiHeader(authenticationCode, userCert, userName, caName);
                // An event identifier supplied by the caller goes into the header's general info
                // next to the application identifier.
                if (eventIdentifier != null) {
                    requestHeader
                        .addGeneralInfo(new InfoTypeAndValue(
                        EntrustEventIdentifier.oid, eventIdentifier
                        .toASN1Object()));
                }
                ArrayList types = new ArrayList(7);
                types.add(new InfoTypeAndValue(EntrustClientInfo.oid));
                types.add(new InfoTypeAndValue(CAProtEncCert.oid));
                if (this.mode != EntrustPKIXCMPv1.noExtensionsMode) {
                    types.add(new InfoTypeAndValue(EntrustCertPolicy.oid));
                    types.add(new InfoTypeAndValue(EntrustEventInfo.oid));
                    types
                        .add(new InfoTypeAndValue(
                        EntrustEventIdentifier.oid));
                    types.add(new InfoTypeAndValue(EntrustRoleId.oid));
                    types.add(new InfoTypeAndValue(EntrustCertType.oid));
                }
                // 21 = general message body
                PKIBody body =
                    new PKIBody(
                        21,
                        (InfoTypeAndValue[]) types
                        .toArray(new InfoTypeAndValue[0]));
                PKIMessage message = new PKIMessage(requestHeader, body);
                byte[] encodedGeneralMessage =
                    DerCoder.encode(message.toASN1Object());
                if (authenticationCode != null) {
                    byte[] macOnResponse =
                        computePasswordBasedMac(encodedGeneralMessage,
                        authCode.toASCIIByteArray(), requestHeader
                        .getProtectionAlg());
                    message.setProtection(macOnResponse);
                } else {
                    byte[] signatureOnResponse =
                        signData(encodedGeneralMessage, userKey);
                    message.setProtection(signatureOnResponse);
                }
                return message;
            } catch (EntrustPKIXCMPException e) {
                throw new EntrustPKIXCMPException(
                    "Unable to generate the general message request", e);
            }
    }

    /**
     * Sends an error message to the server, then ends the transaction whatever happens. It needs a
     * started transaction (refNum or a signing key) and received client settings, and otherwise
     * throws IllegalStateException. Failures while building or sending are swallowed.
     */
    void sendErrorMessage(String errorString) {
        if (((this.refNum == null) && (this.cmpSigningKeyInfo == null))
            || (this.clientSettings == null)) {
            throw new IllegalStateException(
                "Before an Error message can be sent, a CMP key-management transaction must have been initiated");
        }
        try {
            PKIMessage errorMessage = buildErrorMessage(errorString);
            int messageType = errorMessage.getBody().getType();
            byte[] encodedMsg = DerCoder.encode(errorMessage.toASN1Object());
            dumpMessage(encodedMsg, messageType);
            sendFrame(encodedMsg, messageType);
        } catch (EntrustPKIXCMPException e) {
            // don't do anything with this exception
        } finally {
            endTransaction();
        }
    }

    /**
     * Sends the confirmation after a certificate exchange and requires pendingKeyInfos and a
     * started transaction. On failure it sends an error message, which also ends the transaction,
     * and rethrows. On success it wipes the secrets and closes the transport session but keeps the
     * signing key info and the verifier.
     */
    void sendConfirmation() throws EntrustPKIXCMPException {
        if (((this.refNum == null) && (this.cmpSigningKeyInfo == null))
            || (pendingKeyInfos == null)) {
            throw new IllegalStateException(
                "Before a Confirmation message can be sent, a CMP key-management transaction must have been initiated");
        }
        try {
            PKIMessage confirmation = buildConfirmationMessage();
            int messageType = confirmation.getBody().getType();
            byte[] encodedMsg = DerCoder.encode(confirmation.toASN1Object());
            dumpMessage(encodedMsg, messageType);
            sendFrame(encodedMsg, messageType);
        } catch (EntrustPKIXCMPException e) {
            sendErrorMessage(e.getMessageChain());
            throw new EntrustPKIXCMPException(
                "PKIX-CMP error during Confirmation", e);
        }
        // end the current transaction
        if (this.refNum != null) {
            this.refNum.wipe();
            this.refNum = null;
        }
        if (this.authCode != null) {
            this.authCode.wipe();
            this.authCode = null;
        }
        this.transport.endSession();
    }

    /**
     * Runs a key recovery exchange for an uninitialized user after startUninitializedSession, with
     * no certificate exchange pending. A send failure only ends the transaction. A receive or
     * processing failure also replies with an error message, unless the failure came from an error
     * the server sent.
     */
    void performKeyRecovery() throws EntrustPKIXCMPException {
        if (this.refNum == null || this.pendingKeyInfos != null) {
            throw new IllegalStateException("Before a Key-Recovery transaction can be done, a General Message transaction for an uninitialized user must be successfully completed");
        }
        PKIMessage keyRecoveryRequest = null;
        try {
            keyRecoveryRequest =
                buildKeyRecoveryRequest(this.refNum, this.authCode);
            sendPkiMessage(keyRecoveryRequest);
        } catch (EntrustPKIXCMPException e) {
            endTransaction();
            throw new EntrustPKIXCMPException(
                "PKIX-CMP error during Key Recovery", e);
        }
        try {
            PKIMessage keyRecoveryResponse = receiveMessage();
            processGeneralResponse(keyRecoveryRequest, keyRecoveryResponse,
                this.authCode);
        } catch (EntrustPKIXCMPException e) {
            if (!e.causedBySecurityManagerError()) {
                sendErrorMessage(e.getMessageChain());
            }
            endTransaction();
            throw new EntrustPKIXCMPException(
                "PKIX-CMP error during Key Recovery", e);
        }
    }

    /**
     * Follows the same flow as performKeyRecovery for an initialization request, except that the
     * response is checked only by its MAC, through processUnprotectedResponse.
     */
    void performInitialization() throws EntrustPKIXCMPException {
        if ((this.refNum == null) || (pendingKeyInfos != null)) {
            throw new IllegalStateException(
                    "Before an "
                            + "Initialization transaction can be done, a General Message transaction for an uninitialized user must be successfully completed");
        }
        PKIMessage initializationRequest = null;
        try {
            initializationRequest = buildInitializationRequest(this.refNum,
                    this.authCode);
            sendPkiMessage(initializationRequest);
        } catch (EntrustPKIXCMPException e) {
            endTransaction();
            throw new EntrustPKIXCMPException(
                    "PKIX-CMP error during Initialization"
                    , e);
        }
        try {
            PKIMessage initializationResponse = receiveMessage();
            processUnprotectedResponse(initializationRequest, initializationResponse,
                    this.authCode);
        } catch (EntrustPKIXCMPException e) {
            if (!e.causedBySecurityManagerError()) {
                this.sendErrorMessage(e.getMessageChain());
            }
            this.endTransaction();
            throw new EntrustPKIXCMPException(
                    "PKIX-CMP error during "
                            + "Initialization"
                            , e);
        }
    }

    /**
     * Opens a session for a user who already has a CMP signing key. It checks the arguments,
     * clears old session data, sends a general message signed with that key, and verifies the
     * response's signature against certVerifier. The signing key info, verifier and names stay set
     * afterward for later requests; only the transport session is closed.
     */
    final void startInitializedSession(CmpSigningKeyInfo cmpSigningKeyInfo,
        ValidationInfo certVerifier, Name userName, Name caName, EntrustEventIdentifier eventIdentifier)
        throws EntrustPKIXCMPException {
            if (cmpSigningKeyInfo == null) {
                throw new IllegalArgumentException("'cmpSigningKeyInfo' cannot be null");
            }
            if (certVerifier == null) {
                throw new IllegalArgumentException("'certVerifier' cannot be null");
            }
            if (userName == null) {
                throw new IllegalArgumentException("'userDN' cannot be null");
            }
            if (caName == null) {
                throw new IllegalArgumentException("'caDN' cannot be null");
            }
            if (cmpSigningKeyInfo.getCertificate() == null) {
                throw new IllegalArgumentException("'cmpSigningKeyInfo' must contain a certificate");
            }

            // clear variables from previous PKI sessions
            this.clearState();
            this.cmpSigningKeyInfo = cmpSigningKeyInfo;
            this.certVerifier = certVerifier;
            this.userDN = userName;
            this.caDN = caName;

            // With the MAC secrets cleared, createGeneralMessage signs the request instead of
            // MAC-protecting it.
            this.refNum = null;
            this.authCode = null;

            try {
                PKIMessage generalRequest = createGeneralMessage(null, null,
                    this.cmpSigningKeyInfo.getPrivateKey(), this.cmpSigningKeyInfo.getCertificate(),
                    this.userDN, this.caDN, eventIdentifier);
                sendPkiMessage(generalRequest);
                PKIMessage generalResponse = receiveMessage();
                processGeneralMessageResponse(generalRequest, generalResponse,
                    null, this.certVerifier);
            } catch (EntrustPKIXCMPException e) {
                endTransaction();
                throw new EntrustPKIXCMPException("PKIX-CMP error during the General Message for an initialized User", e);
            }
            // transaction has completed, clean up
            this.transport.endSession();
    }

    /**
     * Opens a session for a new user identified by a reference number and an authorization code,
     * which MAC-protect the general message and its response. Both buffers are kept for the
     * following initialization or key recovery and are wiped when the transaction ends.
     */
    final void startUninitializedSession(SecureStringBuffer refNum,
        SecureStringBuffer authCode) throws EntrustPKIXCMPException {
            if (refNum == null) {
                throw new IllegalArgumentException(
                    "'refNum' cannot be null");
            }
            if (authCode == null) {
                throw new IllegalArgumentException(
                    "'authCode' cannot be null");
            }
            // clear variables from previous PKI sessions
            this.clearState();

            this.refNum = refNum;
            this.authCode = authCode;

            this.cmpSigningKeyInfo = null;
            this.certVerifier = null;
            try {
                PKIMessage generalRequest =
                        createGeneralMessage(refNum,
                                authCode, null, null, null, null, null);
                this.sendPkiMessage(generalRequest);
                PKIMessage generalResponse = this.receiveMessage();
                this.processGeneralMessageResponse(generalRequest, generalResponse, authCode, null);
            } catch (EntrustPKIXCMPException e) {
                this.endTransaction();
                throw new EntrustPKIXCMPException(
                        "PKIX-CMP error during the General Message for an uninitialized User"
                        , e);
            }
            // transaction has completed, clean up
            this.transport.endSession();
    }

    final void startSession(SecureStringBuffer refNum, SecureStringBuffer authCode)
        throws EntrustPKIXCMPException {
            this.startUninitializedSession(refNum, authCode);
    }

    /**
     * Runs the first general message on a placeholder session, after its constructor has probed
     * the transport for a connection. It then returns a concrete session that holds the results.
     */
    final static EntrustPKIXCMPv1 createSession(
        ManagerTransport transport,
        SecureStringBuffer refNum,
        SecureStringBuffer authCode) 
        throws EntrustPKIXCMPException {
            EntrustUnknownPKIXCMPv1 session = new EntrustUnknownPKIXCMPv1(transport);
            session.startUninitializedSession(refNum, authCode);
            return EntrustUnknownPKIXCMPv1.migrate(session);
    }

    /**
     * Briefly opens a transport session to probe the connection, and fails fast with
     * IllegalArgumentException when there is no output stream.
     */
    EntrustPKIXCMPv1(ManagerTransport transport) {
        if (transport == null) {
            throw new IllegalArgumentException("'managerTransport' cannot be null");
        }
        transport.beginNewSession();
        // throw an exception if we do not have a connection - this will
        // be used as an indication that the CMP server cannot be contacted
        if (transport.getOutputStream() == null) {
            throw new IllegalArgumentException("The connection with the Security Manager is not open; IP/port may be invalid or the Security Manager may not be running");
        }
        transport.endSession();
        this.transport = transport;
        this.random = Entrust.getDefaultSecureRandomInstance();
    }

    /**
     * Leaves transport and random null; copyState fills them in for migrated sessions.
     */
    EntrustPKIXCMPv1() {
    }

    EntrustCertTypeSettings getCertTypeSettings() {
        return certTypeSettings;
    }

    EntrustRoleId getRoleId() {
        return roleId;
    }

    EntrustEventIdentifier getEventIdentifier() {
        return eventIdentifier;
    }

    EntrustEventInfo getEventInfo() {
        return eventInfo;
    }

    ClientSettings getClientSettings() {
        return clientSettings;
    }

    /**
     * Returns the field itself; classifyCertificates replaces it on each protected response, and
     * clearState nulls it.
     */
    List getOtherCertificates() {
        return otherCertificates;
    }

    X509Certificate getSubCaCertificate() {
        return subCaCertificate;
    }

    X509Certificate getImmediateCaCertificate() {
        return immediateCaCertificate;
    }

    List getPendingKeyInfos() {
        return pendingKeyInfos;
    }

    /**
     * Placeholder session used to run only the first general message; every protocol-specific
     * operation on it throws.
     */
    private static class EntrustUnknownPKIXCMPv1 extends EntrustPKIXCMPv1 {
        private EntrustUnknownPKIXCMPv1(ManagerTransport transport) {
            super(transport);
        }

        static EntrustPKIXCMPv1 migrate(EntrustUnknownPKIXCMPv1 generic) {
            return generic.copyState();
        }

        /**
         * Moves the session state into a new concrete session and nulls it here, so the
         * placeholder keeps no references to the secrets or the transport. The new session is a
         * BasicEntrustPKIXCMPv1 when no certificate-type settings came back, and a CmpSession
         * otherwise. The nonces, transaction ID, mode, CA certificates and key-generation settings
         * are not carried over.
         */
        private EntrustPKIXCMPv1 copyState() {
            EntrustPKIXCMPv1 session = null;
            if (this.certTypeSettings == null) {
                session = new BasicEntrustPKIXCMPv1();
            } else {
                session = new CmpSession();
            }
            session.transport = this.transport;
            session.random = this.random;
            session.clientSettings = this.clientSettings;
            session.caProtEncCert = this.caProtEncCert;
            session.certTypeSettings = this.certTypeSettings;
            session.certType = this.certType;
            session.roleId = this.roleId;
            session.eventIdentifier = this.eventIdentifier;
            session.eventInfo = this.eventInfo;
            session.refNum = this.refNum;
            session.authCode = this.authCode;
            session.cmpSigningKeyInfo = this.cmpSigningKeyInfo;
            session.certVerifier = this.certVerifier;
            session.userDN = this.userDN;
            session.caDN = this.caDN;

            this.transport = null;
            this.random = null;
            this.clientSettings = null;
            this.caProtEncCert = null;
            this.certTypeSettings = null;
            this.certType = null;
            this.roleId = null;
            this.eventIdentifier = null;
            this.eventInfo = null;
            this.refNum = null;
            this.authCode = null;
            this.cmpSigningKeyInfo = null;
            this.certVerifier = null;
            this.userDN = null;
            this.caDN = null;

            return session;
        }

        final void processCertResponse(CertReqMsg[] certReqs, CertRepMessage certRep)
            throws EntrustPKIXCMPException {
                throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final void processCertRepUnsupported(PKIMessage cmpRequest, PKIMessage certRep, SecureStringBuffer authCode) throws EntrustPKIXCMPException {
            throw new EntrustPKIXCMPException(
                "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final void processGeneralResponse(PKIMessage generalRequest,
            PKIMessage generalResponse, SecureStringBuffer authenticationCode)
            throws EntrustPKIXCMPException {
                throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final PKIMessage buildErrorMessage(String text) throws EntrustPKIXCMPException {
            throw new EntrustPKIXCMPException(
                "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final PKIMessage buildConfirmationMessage() throws EntrustPKIXCMPException {
            throw new EntrustPKIXCMPException(
                "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final PKIMessage buildGeneralRequest(List entrustInfoCodes, CmpSigningKeyInfo cmpSigningKeyInfo)
            throws EntrustPKIXCMPException {
                throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final PKIMessage buildKeyRecoveryRequest(SecureStringBuffer refNum,
            SecureStringBuffer authCode) throws EntrustPKIXCMPException {
                throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final PKIMessage buildInitializationRequest(SecureStringBuffer refNum,
            SecureStringBuffer authCode) throws EntrustPKIXCMPException {
                throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        /**
         * Throws an unchecked RuntimeException because the abstract signature declares no checked
         * exception.
         */
        final int getMessageType() {
            throw new RuntimeException(
                "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final void performKeyRecovery() throws EntrustPKIXCMPException {
                throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }
    }

}
