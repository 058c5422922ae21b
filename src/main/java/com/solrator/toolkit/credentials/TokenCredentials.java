/*
 * Stores, reads and deletes a user's credential objects on a PKCS#11 token through the JNIPKCS11
 * wrapper: strings, byte arrays, encoded records, X.509 certificates and RSA or DSA private keys,
 * and it also generates key pairs on the token. The usual order is openSessions to obtain the two
 * session handles, then openCredentials, which calls initialize and may clear the token, then
 * initProtection and setEntries before certificates and keys are read or written. Every token call
 * goes through sessionHandle, while the key objects returned by writePrivateKey and
 * generateKeyPair are bound to userSessionHandle. Certificates kept in public memory are paired
 * with a MAC object in private memory, computed with protectionMac and checked again on read. Most
 * writes to private memory retry after removeKeyEntry deletes one token key entry, until the write
 * succeeds or nothing more can be removed.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.DSAParams;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.MechanismInfo;
import com.solrator.toolkit.pkcs11.MechanismList;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.TokenInfo;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.ProviderPrivateKey;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.dsa.DSAPublicKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;

/**
 * Token-backed credential store; through KeyGenerationUtil it also serves as the generator that
 * creates key pairs inside the token.
 */
final class TokenCredentials
    implements KeyGenerationUtil
{
    /**
     * Read-write session used for every lookup, create and destroy in this class; openSessions
     * logs the user in on this session.
     */
    private long sessionHandle;
    /**
     * Passed to the TokenRSAPrivateKey and TokenDSAPrivateKey objects built by writePrivateKey and
     * generateKeyPair; loadPrivateKey passes sessionHandle instead, and initializeDefault sets
     * this to 0.
     */
    private long userSessionHandle;
    /**
     * Keys are mechanism codes boxed as Long; a key mapped to null means the slot advertises the
     * mechanism but it has not been queried yet, and an absent key means the slot does not list
     * it.
     */
    private Map mechanismInfos;
    /**
     * CAST128 key derived in initProtection; it keys protectionMac and is wiped by
     * destroyProtectionKey.
     */
    private SecretKey protectionKey;
    /**
     * Set by initProtection; read, write and delete paths for public certificates call doFinal on
     * it, so it must be initialised before any of them runs.
     */
    private Mac protectionMac;
    /**
     * CmpSigningKeyInfo list shared with the caller; removeKeyEntry picks a victim from it and may
     * remove that element, and while it is null no space can be freed.
     */
    private List entries;
    /**
     * Searched by key identifier for a key that can take over an entry whose token key is deleted.
     */
    private List backupEntries;
    private PKCS11LibraryConnection connection;
    /**
     * JNI binding through which every token operation in this class is issued.
     */
    private JNIPKCS11 pkcs11;
    /**
     * Slot whose token holds these credentials; used for mechanism queries and passed to every key
     * object created here.
     */
    private long slotId;
    private static final String PROVIDER_NAME = "Entrust";
    private static final int COUNT = 2;
    private static final int KEY_BITS = 128;
    private static final String CIPHER_NAME = "CAST128";
    // Salt appended to the protection secret before deriving the MAC key
    private static final byte[] SALT =
    { 0x00, 0x00, 0x00 };

    /**
     * Fails unless the mechanism is advertised by the token, the key size lies within its min and
     * max, and, for key-pair generation, CKF_GENERATE_KEY_PAIR is set in its info.
     */
    private void checkMechanism(long mechanism, int keyBitLength, boolean forKeyPairGeneration)
        throws UserFatalException
    {
        // Boxed because the cache is keyed by Long objects; a bare long would be autoboxed or not
        // compile against the raw Map, depending on the language level.
        Long mechanismKey = new Long(mechanism);
        MechanismInfo mechanismInfo = null;
        // Only mechanisms recorded by initialize are queried; the first lookup stores the
        // MechanismInfo so later checks for the same mechanism make no token call.
        if (this.mechanismInfos.containsKey(mechanismKey))
            if ((mechanismInfo = (MechanismInfo)this.mechanismInfos.get(mechanismKey)) == null)
                try
                {
                    mechanismInfo = this.pkcs11.getMechanismInfo(this.slotId, mechanism);
                    this.mechanismInfos.put(mechanismKey, mechanismInfo);
                }
                catch (Exception e)
                {
                    throw new UserFatalException("Unable to determine information about the '" + MechanismList.getMechanismName(mechanism) + "' mechanism", e);
                }
        // Reached with null when initialize never recorded the mechanism, because the containsKey
        // test skipped the query.
        if (mechanismInfo == null)
            throw new UserFatalException("The '" + MechanismList.getMechanismName(mechanism) + "' mechanism is required but not supported by the token");
        long minKeySize = mechanismInfo.getMinKeySize();
        long maxKeySize = mechanismInfo.getMaxKeySize();
        // The key length is compared in bits against the token's range; for example, with min 512
        // and max 4096 a 2048-bit request passes and 8192 fails.
        if ((keyBitLength < minKeySize) || (keyBitLength > maxKeySize))
            throw new UserFatalException("The token does not support the '" + MechanismList.getMechanismName(mechanism) + "' mechanism with '" + keyBitLength + "' key strength");
        // Key-pair generation also needs the generate-key-pair flag; writing an existing key skips
        // this check by passing false.
        if ((forKeyPairGeneration) && (!mechanismInfo.isFlagSet(MechanismInfo.CKF_GENERATE_KEY_PAIR)))
            throw new UserFatalException("The token does not support the '" + MechanismList.getMechanismName(mechanism) + "' mechanism for key-pair generation'");
    }

    /**
     * Keeps the text after the first comma, so "a,b,c" becomes "b,c"; with no comma indexOf
     * returns -1 and the whole string is returned.
     */
    private static String stripPrefix(String keyId)
    {
        return keyId.substring(keyId.indexOf(',') + 1);
    }

    /**
     * Word for error messages that tells whether a lookup searched private or public memory.
     */
    private static String locationName(boolean isPrivate)
    {
        return isPrivate ? "private" : "public";
    }

    /**
     * Destroys the handles in array order on the read-write session; an empty array does nothing,
     * and the first failing destroy stops the loop, leaving the later handles in place.
     */
    private void destroyObjects(long[] handles)
        throws UserFatalException
    {
        int count = handles.length;
        if (count == 0)
            return;
        for (int i = 0; i < count; i++)
            this.pkcs11.destroyObject(this.sessionHandle, handles[i]);
    }

    /**
     * The token reports 0 for an RSA key and 1 for a DSA key, and each gets its own wrapper class;
     * any other code fails, so callers receive only these two kinds.
     */
    private TokenPrivateKey loadPrivateKey(long keyHandle)
        throws UserFatalException
    {
        TokenPrivateKey privateKey = null;
        int keyType = this.pkcs11.getSigningKeyType(this.sessionHandle, keyHandle);
        if (keyType == 0)
            privateKey = new TokenRSAPrivateKey(this.connection, this.sessionHandle, keyHandle, this.slotId);
        else if (keyType == 1)
            privateKey = new TokenDSAPrivateKey(this.connection, this.sessionHandle, keyHandle, this.slotId);
        else
            throw new UserFatalException("The private key object has an unsupported key type");
        return privateKey;
    }

    // Frees space on the token by deleting one private key entry, preferring one
    // whose key can be replaced by a same-named entry from the backup list
    private boolean removeKeyEntry()
    {
        // With no entry list there is nothing to give up, so callers' retry loops end and rethrow.
        if (this.entries == null)
            return false;
        CmpSigningKeyInfo target = null;
        CmpSigningKeyInfo matchingBackup = null;
        CmpSigningKeyInfo fallback = null;
        Iterator entryIterator = this.entries.iterator();
        while (entryIterator.hasNext())
        {
            CmpSigningKeyInfo entry = (CmpSigningKeyInfo)entryIterator.next();
            // Only entries whose certificate record is marked used and whose key is held on the
            // token can be removed; the first such entry is kept as the fallback.
            if ((entry.getCertRecord().isUsed()) && ((entry.getKey() instanceof TokenPrivateKey)))
            {
                if (fallback == null)
                    fallback = entry;
                String keyId = entry.getKeyIdentifier();
                Iterator backupIterator = this.backupEntries.iterator();
                while (backupIterator.hasNext())
                {
                    CmpSigningKeyInfo backupEntry = (CmpSigningKeyInfo)backupIterator.next();
                    // The first qualifying entry that has a backup with the same identifier is
                    // chosen, and both loops stop there.
                    if (keyId.equals(backupEntry.getKeyIdentifier()))
                    {
                        target = entry;
                        matchingBackup = backupEntry;
                        break;
                    }
                }
                if (target != null)
                    break;
            }
        }
        // With no backup match, the first qualifying entry is taken and will also be dropped from
        // the list.
        if (target == null)
        {
            target = fallback;
            matchingBackup = null;
        }
        if (target == null)
            return false;
        long keyHandle;
        try
        {
            // Deletes the token key object and then the matching other-data record; any failure
            // returns false, so the caller stops retrying and rethrows its own original error.
            keyHandle = ((TokenPrivateKey)target.getKey()).getObjectHandle();
            this.pkcs11.destroyObject(this.sessionHandle, keyHandle);
            deleteOtherData(target.getKeyIdentifier());
        }
        catch (Exception e)
        {
            return false;
        }
        // With a backup, the entry stays in the list but now holds the backup key, so it still has
        // a key after its token copy is gone.
        if (matchingBackup != null)
            target.setKey(matchingBackup.getKey());
        else
            this.entries.remove(target);
        return true;
    }

    /**
     * Wipes the key bytes and clears the field, so a second call does nothing; protectionMac is
     * not reset here.
     */
    void destroyProtectionKey()
    {
        if (this.protectionKey != null)
        {
            this.protectionKey.destroyCriticalData();
            this.protectionKey = null;
        }
    }

    /**
     * Deletes objects under a fixed set of labels in private and public memory, where the boolean
     * selects private memory as in the other lookups; the first failure stops the sequence and is
     * reported as one error.
     */
    void deleteEntrustObjects()
        throws UserFatalException
    {
        try
        {
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, false, "Entrust User"));
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, false, "Entrust Salt"));
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, false, "Entrust Path"));
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, true, "Protected"));
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, true, "Options"));
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, true, "Password Token"));
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, true, "AuxProtSecret"));
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, true, "HasAuxProf"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, true, "Signing Certificate"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, false, "Signing Certificate"));
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, true, "Signing Certificate-MAC"));
            destroyObjects(this.pkcs11.getPrivateKeyHandles(this.sessionHandle, "Signing Key"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, true, "User Certificate"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, false, "User Certificate"));
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, true, "User Certificate-MAC"));
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, true, "Certificate History"));
            destroyObjects(this.pkcs11.getPrivateKeyHandles(this.sessionHandle, "Private Keys"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, true, "Certificates"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, false, "Certificates"));
            destroyObjects(this.pkcs11.getPrivateKeyHandles(this.sessionHandle, "Keys"));
            // This lookup has no memory flag and uses the same string that writeOtherData,
            // writeOtherDataOverwrite and writeCertificate pass as the extra argument when they
            // store records and MACs.
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, "Entrust"));
            // Removes leftover private keys under the temporary label that generateKeyPair gives
            // new keys.
            destroyObjects(this.pkcs11.getPrivateKeyHandles(this.sessionHandle, "DELETE THIS"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, true, "CA Certificates"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, false, "CA Certificates"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, true, "ROOT CA"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, false, "ROOT CA"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, true, "Intermediate CA Certificates"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, false, "Intermediate CA Certificates"));
        }
        catch (Exception e)
        {
            throw new UserFatalException("Unable to delete all the Entrust objects from the token", e);
        }
    }

    /**
     * Deletes every object the session can see, whatever its label; a null handle array counts as
     * an empty token.
     */
    void deleteAllObjects()
        throws UserFatalException
    {
        try
        {
            long[] handles = this.pkcs11.getAllObjectHandles(this.sessionHandle);
            if (handles != null)
                for (int i = 0; i < handles.length; i++)
                    this.pkcs11.destroyObject(this.sessionHandle, handles[i]);
        }
        catch (Exception e)
        {
            throw new UserFatalException("Unable to delete all the objects from the token", e);
        }
    }

    /**
     * The record is a private data object labelled with the identifier after its first comma, so
     * "x,abc" removes object "abc"; a zero handle means it is absent and is not an error.
     */
    void deleteOtherData(String keyId)
        throws UserFatalException
    {
        keyId = stripPrefix(keyId);
        try
        {
            long objectHandle = this.pkcs11.getDataObjectHandle(this.sessionHandle, true, keyId);
            if (objectHandle != 0L)
                this.pkcs11.destroyObject(this.sessionHandle, objectHandle);
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while deleting the '" + keyId + "' other data from the token", e);
        }
    }

    /**
     * Looks the certificate up by label only when keyId is null, otherwise by label plus the ASCII
     * key ID; a public certificate also loses its MAC object in private memory.
     */
    void deleteCertificate(boolean isPrivate, String label, String keyId, boolean hasIndex)
        throws UserFatalException
    {
        try
        {
            long certHandle = 0L;
            if (keyId == null)
                certHandle = this.pkcs11.getCertificateHandle(this.sessionHandle, isPrivate, label);
            else
                certHandle = this.pkcs11.getCertificateHandle(this.sessionHandle, isPrivate, label, Util.toASCIIBytes(keyId));
            byte[] certBytes = null;
            if (certHandle != 0L)
            {
                // The bytes are read before the destroy because, without an index, the MAC's label
                // is computed from them.
                certBytes = this.pkcs11.getCertificate(this.sessionHandle, certHandle);
                this.pkcs11.destroyObject(this.sessionHandle, certHandle);
            }
            if (!isPrivate)
            {
                long macHandle = 0L;
                // An indexed MAC has a fixed name, so it is removed even when no certificate
                // object was found.
                if (hasIndex)
                    macHandle = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, label + "-MAC");
                else
                {
                    // Without the certificate bytes the MAC label cannot be derived, so nothing
                    // more is removed.
                    if (certHandle == 0L)
                        return;
                    byte[] mac = this.protectionMac.doFinal(certBytes);
                    macHandle = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, Util.toString(mac, "") + "-MAC");
                }
                if (macHandle != 0L)
                    this.pkcs11.destroyObject(this.sessionHandle, macHandle);
            }
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while deleting the '" + label + "' certificate from the token", e);
        }
    }

    /**
     * Writes the record's encoded string as a private data object named by the stripped
     * identifier; an identical stored string skips the write, and a different one is destroyed
     * first.
     */
    void writeOtherData(CertRecord certRecord, String keyId)
        throws UserFatalException
    {
        keyId = stripPrefix(keyId);
        try
        {
            String encoded = certRecord.toEncodedString();
            long objectHandle = this.pkcs11.getDataObjectHandle(this.sessionHandle, true, keyId);
            if (objectHandle != 0L)
            {
                String storedEncoded = this.pkcs11.getStringObject(this.sessionHandle, objectHandle);
                if (storedEncoded.equals(encoded))
                    return;
                this.pkcs11.destroyObject(this.sessionHandle, objectHandle);
            }
            // Each UserFatalException frees one key entry and the write is retried; once
            // removeKeyEntry returns false the last error is rethrown and wrapped by the outer
            // catch.
            while (true)
                try
                {
                    this.pkcs11.setStringObject(this.sessionHandle, true, keyId, "Entrust", encoded);
                    break;
                }
                catch (UserFatalException e)
                {
                    if (!removeKeyEntry())
                        throw e;
                }
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while writing the '" + keyId + "' other data to the token", e);
        }
    }

    /**
     * An existing certificate is left alone when it matches: with an index the stored DER bytes
     * are compared with the new encoding, and without one the stored key ID is compared with
     * keyId.
     */
    void writeCertificateIfChanged(X509Certificate certificate, boolean isPrivate, String label, String keyId, boolean hasIndex)
        throws UserFatalException
    {
        try
        {
            long certHandle = 0L;
            if (hasIndex)
                certHandle = this.pkcs11.getCertificateHandle(this.sessionHandle, isPrivate, label);
            else
                certHandle = this.pkcs11.getCertificateHandle(this.sessionHandle, isPrivate, label, Util.toASCIIBytes(keyId));
            if (certHandle != 0L)
            {
                if (hasIndex)
                {
                    byte[] certBytes = this.pkcs11.getCertificate(this.sessionHandle, certHandle);
                    byte[] newCertBytes = certificate.getEncoded();
                    if (Arrays.equals(certBytes, newCertBytes))
                        return;
                }
                else
                {
                    String storedKeyId = this.pkcs11.getKeyID(this.sessionHandle, certHandle);
                    if (storedKeyId.equals(keyId))
                        return;
                }
                // Only indexed public certificates have their old MAC destroyed here;
                // writeCertificate then stores the certificate and, for public memory, a fresh
                // MAC.
                this.pkcs11.destroyObject(this.sessionHandle, certHandle);
                if ((!isPrivate) && (hasIndex))
                {
                    long macHandle = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, label + "-MAC");
                    if (macHandle != 0L)
                        this.pkcs11.destroyObject(this.sessionHandle, macHandle);
                }
            }
            writeCertificate(certificate, isPrivate, label, keyId, hasIndex);
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while writing the '" + label + "' certificate to the token", e);
        }
    }

    /**
     * Rewrites the string only when it differs from the stored value; the old object is destroyed
     * before the new one is created.
     */
    void writeString(String value, boolean isPrivate, String label)
        throws UserFatalException
    {
        try
        {
            long objectHandle = this.pkcs11.getStringHandle(this.sessionHandle, isPrivate, label);
            if (objectHandle != 0L)
            {
                String storedValue = this.pkcs11.getStringObject(this.sessionHandle, objectHandle);
                if (storedValue.equals(value))
                    return;
                this.pkcs11.destroyObject(this.sessionHandle, objectHandle);
            }
            // Only private writes use the free-and-retry loop, which returns on success, so the
            // single attempt below runs only for public memory.
            if (isPrivate)
                while (true)
                    try
                    {
                        this.pkcs11.setStringObject(this.sessionHandle, true, label, value);
                        return;
                    }
                    catch (UserFatalException e)
                    {
                        if (!removeKeyEntry())
                            throw e;
                    }
            this.pkcs11.setStringObject(this.sessionHandle, isPrivate, label, value);
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while writing the '" + label + "' string to the token", e);
        }
    }

    /**
     * Unlike writeOtherData, no existing object is looked up or destroyed, so a record already
     * stored under the same label is not removed here.
     */
    void writeOtherDataOverwrite(CertRecord certRecord, String keyId)
        throws UserFatalException
    {
        keyId = stripPrefix(keyId);
        try
        {
            String encoded = certRecord.toEncodedString();
            while (true)
                try
                {
                    this.pkcs11.setStringObject(this.sessionHandle, true, keyId, "Entrust", encoded);
                    break;
                }
                catch (UserFatalException e)
                {
                    if (!removeKeyEntry())
                        throw e;
                }
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while writing the '" + keyId + "' other data to the token", e);
        }
    }

    /**
     * A null keyId stores the certificate without an ID; private certificates are written with
     * free-and-retry and get no MAC, while public ones get a single attempt followed by a MAC
     * object in private memory.
     */
    void writeCertificate(X509Certificate certificate, boolean isPrivate, String label, String keyId, boolean hasIndex)
        throws UserFatalException
    {
        byte[] keyIdBytes = null;
        if (keyId != null)
            keyIdBytes = Util.toASCIIBytes(keyId);
        try
        {
            if (isPrivate)
                while (true)
                    try
                    {
                        this.pkcs11.setCertificate(this.sessionHandle, true, label, keyIdBytes, certificate);
                        return;
                    }
                    catch (UserFatalException e)
                    {
                        if (!removeKeyEntry())
                            throw e;
                    }
            this.pkcs11.setCertificate(this.sessionHandle, isPrivate, label, keyIdBytes, certificate);
            // Certificates in public memory are protected by a MAC stored in private memory
            try
            {
                byte[] mac = this.protectionMac.doFinal(certificate.getEncoded());
                // With an index the MAC has a fixed name that readCertificate can fetch and
                // compare; without one the name is the string form of the MAC itself, so a reader
                // only has to find that name.
                if (hasIndex)
                    this.pkcs11.setByteArrayObject(this.sessionHandle, true, label + "-MAC", mac);
                else
                    this.pkcs11.setByteArrayObject(this.sessionHandle, true, Util.toString(mac, "") + "-MAC", "Entrust", mac);
            }
            catch (Exception e)
            {
                throw new UserFatalException("Could not protect the certificate in public memory", e);
            }
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while writing the '" + label + "' certificate to the token", e);
        }
    }

    /**
     * Creates a 3DES wrapping key on the token and, when that works, sends the key wrapped;
     * otherwise the key components go in plain form, which is refused in FIPS mode or when
     * protectKeyTransfer is set. mayFreeSpace decides whether key entries may be deleted to make
     * room.
     */
    TokenPrivateKey writePrivateKey(ProviderPrivateKey privateKey, String label, String keyId, Integer keyUsage, boolean protectKeyTransfer, boolean mayFreeSpace)
        throws UserFatalException
    {
        byte[] keyBytes = null;
        long wrappingKeyHandle = 0L;
        byte[] modulus = null;
        byte[] dsaP = null;
        byte[] modulusOrDsaQ = null;
        byte[] publicExponentOrDsaG = null;
        byte[] privateExponentOrDsaX = null;
        byte[] primeP = null;
        byte[] primeQ = null;
        byte[] primeExponentP = null;
        byte[] primeExponentQ = null;
        byte[] crtCoefficient = null;
        try
        {
            SecretKey wrappingKey = null;
            try
            {
                // The handle is stored before the fetch, so the finally block destroys the
                // wrapping key even when fetching its value fails.
                wrappingKeyHandle = this.pkcs11.create3DESKey(this.sessionHandle);
                wrappingKey = this.pkcs11.get3DESKeySecure(this.sessionHandle, wrappingKeyHandle);
            }
            catch (Exception e)
            {
                // When neither condition holds the exception is dropped and wrappingKey stays
                // null, which selects the plain-component paths below.
                if (SecurityEngine.isInFIPSMode())
                    throw new UserFatalException("The Toolkit is operating in FIPS mode, but the token does not support securely writing the private key (transfer using 3DES key wrapping)", e);
                if (protectKeyTransfer)
                    throw new UserFatalException("The token does not support securely writing the private key (transfer using 3DES key wrapping)", e);
            }
            String algorithm = privateKey.getAlgorithm();
            // The algorithm is checked only after the wrapping-key attempt, so the finally block
            // also cleans up that key for a rejected algorithm.
            if ((!algorithm.equals("RSA")) && (!algorithm.equals("DSA")))
                throw new UserFatalException("Only 'RSA' or 'DSA' private keys can be written to the token; found '" + algorithm + "'");
            boolean canDecrypt = true;
            boolean canSign = true;
            // With no key usage both flags stay true; for example, a usage of 0x4 allows
            // decryption only, 0x2 allows signing only, and 0x5 allows both.
            if (keyUsage != null)
            {
                int usageBits = keyUsage.intValue();
                canDecrypt = (usageBits & 0x4) != 0;
                canSign = ((usageBits & 0x1) != 0) || ((usageBits & 0x2) != 0);
            }
            // The encoded key bytes feed every path below and are wiped in the finally block in
            // all outcomes.
            keyBytes = PrivateKeyEncoder.getKeyBytes(privateKey);
            long keyHandle = 0L;
            byte[] keyIdBytes = Util.toASCIIBytes(keyId);
            if (wrappingKey != null)
            {
                if (algorithm.equals("RSA"))
                {
                    modulus = CryptoUtils.getMagnitude(new RSAPrivateKey(keyBytes).getModulus());
                    // The bit length is the magnitude's byte count times 8, so a 256-byte modulus
                    // is checked as 2048 bits, with false because no pair is generated.
                    checkMechanism(0L, modulus.length * 8, false);
                    while (true)
                        try
                        {
                            keyHandle = this.pkcs11.setRSAPrivateKeySecure(this.sessionHandle, wrappingKeyHandle, wrappingKey, label, keyIdBytes, canDecrypt, canSign, keyBytes);
                            break;
                        }
                        catch (UserFatalException e)
                        {
                            // Space is freed and the write retried only when the last flag allows
                            // it; otherwise the failure stands.
                            if (!mayFreeSpace || !removeKeyEntry())
                                throw e;
                        }
                    // The new token key is bound to the user session rather than the read-write
                    // session used to create it.
                    TokenRSAPrivateKey tokenRsaKey = new TokenRSAPrivateKey(this.connection, this.userSessionHandle, keyHandle, this.slotId);
                    SecureUtils.wipe(modulus);
                    modulus = null;
                    return tokenRsaKey;
                }
                // DSA keys are checked by the bit length of the prime p, so a 128-byte p is
                // checked as 1024 bits.
                dsaP = CryptoUtils.getMagnitude(new DSAPrivateKey(keyBytes).getParams().getP());
                checkMechanism(16L, dsaP.length * 8, false);
                while (true)
                    try
                    {
                        keyHandle = this.pkcs11.setDSAPrivateKeySecure(this.sessionHandle, wrappingKeyHandle, wrappingKey, label, keyIdBytes, canDecrypt, canSign, keyBytes);
                        break;
                    }
                    catch (UserFatalException e)
                    {
                        if (!mayFreeSpace || !removeKeyEntry())
                            throw e;
                    }
                TokenDSAPrivateKey tokenDsaKey = new TokenDSAPrivateKey(this.connection, this.userSessionHandle, keyHandle, this.slotId);
                SecureUtils.wipe(dsaP);
                dsaP = null;
                return tokenDsaKey;
            }
            // Plain path: each component's magnitude is extracted and passed to the token
            // separately.
            if (algorithm.equals("RSA"))
            {
                RSAPrivateKey rsaPrivateKey = new RSAPrivateKey(keyBytes);
                modulusOrDsaQ = CryptoUtils.getMagnitude(rsaPrivateKey.getModulus());
                publicExponentOrDsaG = CryptoUtils.getMagnitude(rsaPrivateKey.getPublicExponent());
                privateExponentOrDsaX = CryptoUtils.getMagnitude(rsaPrivateKey.getPrivateExponent());
                primeP = CryptoUtils.getMagnitude(rsaPrivateKey.getPrimeP());
                primeQ = CryptoUtils.getMagnitude(rsaPrivateKey.getPrimeQ());
                primeExponentP = CryptoUtils.getMagnitude(rsaPrivateKey.getPrimeExponentP());
                primeExponentQ = CryptoUtils.getMagnitude(rsaPrivateKey.getPrimeExponentQ());
                crtCoefficient = CryptoUtils.getMagnitude(rsaPrivateKey.getCrtCoefficient());
                // The RSA size check uses the modulus held in modulusOrDsaQ, which holds q only in
                // the DSA branch.
                checkMechanism(0L, modulusOrDsaQ.length * 8, false);
                while (true)
                    try
                    {
                        keyHandle = this.pkcs11.setRSAPrivateKey(this.sessionHandle, label, keyIdBytes, canDecrypt, canSign, modulusOrDsaQ, publicExponentOrDsaG, privateExponentOrDsaX, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
                        break;
                    }
                    catch (UserFatalException e)
                    {
                        if (!mayFreeSpace || !removeKeyEntry())
                            throw e;
                    }
                TokenRSAPrivateKey tokenRsaKey = new TokenRSAPrivateKey(this.connection, this.userSessionHandle, keyHandle, this.slotId);
                SecureUtils.wipe(modulusOrDsaQ);
                modulusOrDsaQ = null;
                SecureUtils.wipe(publicExponentOrDsaG);
                publicExponentOrDsaG = null;
                SecureUtils.wipe(privateExponentOrDsaX);
                privateExponentOrDsaX = null;
                SecureUtils.wipe(primeP);
                primeP = null;
                SecureUtils.wipe(primeQ);
                primeQ = null;
                SecureUtils.wipe(primeExponentP);
                primeExponentP = null;
                SecureUtils.wipe(primeExponentQ);
                primeExponentQ = null;
                SecureUtils.wipe(crtCoefficient);
                crtCoefficient = null;
                return tokenRsaKey;
            }
            // In the DSA branch the shared buffers hold q, g and x, while p has its own buffer.
            DSAPrivateKey dsaPrivateKey = new DSAPrivateKey(keyBytes);
            dsaP = CryptoUtils.getMagnitude(dsaPrivateKey.getParams().getP());
            modulusOrDsaQ = CryptoUtils.getMagnitude(dsaPrivateKey.getParams().getQ());
            publicExponentOrDsaG = CryptoUtils.getMagnitude(dsaPrivateKey.getParams().getG());
            privateExponentOrDsaX = CryptoUtils.getMagnitude(dsaPrivateKey.getX());
            checkMechanism(16L, dsaP.length * 8, false);
            while (true)
                try
                {
                    keyHandle = this.pkcs11.setDSAPrivateKey(this.sessionHandle, label, keyIdBytes, canDecrypt, canSign, dsaP, modulusOrDsaQ, publicExponentOrDsaG, privateExponentOrDsaX);
                    break;
                }
                catch (UserFatalException e)
                {
                    if (!mayFreeSpace || !removeKeyEntry())
                        throw e;
                }
            TokenDSAPrivateKey tokenDsaKey = new TokenDSAPrivateKey(this.connection, this.userSessionHandle, keyHandle, this.slotId);
            SecureUtils.wipe(dsaP);
            dsaP = null;
            SecureUtils.wipe(modulusOrDsaQ);
            modulusOrDsaQ = null;
            SecureUtils.wipe(publicExponentOrDsaG);
            publicExponentOrDsaG = null;
            SecureUtils.wipe(privateExponentOrDsaX);
            privateExponentOrDsaX = null;
            return tokenDsaKey;
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while writing the '" + label + "' private key with key-identifier '" + keyId + "'" + "to the token", e);
        }
        finally
        {
            // Runs on every outcome: the wrapping key is destroyed and any error from that is
            // ignored, then every buffer that held key material is wiped.
            if (wrappingKeyHandle != 0L)
                try
                {
                    this.pkcs11.destroyObject(this.sessionHandle, wrappingKeyHandle);
                }
                catch (Exception e)
                {}
            SecureUtils.wipe(keyBytes);
            keyBytes = null;
            SecureUtils.wipe(modulus);
            modulus = null;
            SecureUtils.wipe(dsaP);
            dsaP = null;
            SecureUtils.wipe(modulusOrDsaQ);
            modulusOrDsaQ = null;
            SecureUtils.wipe(publicExponentOrDsaG);
            publicExponentOrDsaG = null;
            SecureUtils.wipe(privateExponentOrDsaX);
            privateExponentOrDsaX = null;
            SecureUtils.wipe(primeP);
            primeP = null;
            SecureUtils.wipe(primeQ);
            primeQ = null;
            SecureUtils.wipe(primeExponentP);
            primeExponentP = null;
            SecureUtils.wipe(primeExponentQ);
            primeExponentQ = null;
            SecureUtils.wipe(crtCoefficient);
            crtCoefficient = null;
        }
    }

    /**
     * Sets the label and then the key ID, each in its own free-and-retry loop; if the ID step
     * finally fails, the new label is already in place.
     */
    void updatePrivateKeyLabel(TokenPrivateKey privateKey, String label, String keyId)
        throws UserFatalException
    {
        try
        {
            long keyHandle = privateKey.getObjectHandle();
            while (true)
                try
                {
                    this.pkcs11.setNewLabel(this.sessionHandle, keyHandle, label);
                    break;
                }
                catch (UserFatalException e)
                {
                    if (!removeKeyEntry())
                        throw e;
                }
            while (true)
                try
                {
                    this.pkcs11.setKeyID(this.sessionHandle, keyHandle, keyId);
                    break;
                }
                catch (UserFatalException e)
                {
                    if (!removeKeyEntry())
                        throw e;
                }
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while writing the '" + label + "' private key label and key-identifier to the token", e);
        }
    }

    /**
     * "encryption" is matched ignoring case and turns signing off, "verification" is matched
     * exactly and turns decryption off, and any other value keeps both; new keys get a temporary
     * label that deleteEntrustObjects later clears.
     */
    public KeyPair generateKeyPair(String algorithm, int keyBitLength, AlgorithmParameterSpec algorithmParameterSpec, String keyUsage)
        throws KeyGenerationException
    {
        boolean canDecrypt = true;
        boolean canSign = true;
        String label = "DELETE THIS";
        if (keyUsage.equalsIgnoreCase("encryption"))
            canSign = false;
        else if (keyUsage.equals("verification"))
            canDecrypt = false;
        try
        {
            if (algorithm.equalsIgnoreCase("RSA"))
            {
                // The key size and the generate-key-pair flag are checked before any attempt is
                // made.
                checkMechanism(0L, keyBitLength, true);
                byte[] publicExponentBytes = new byte[] { 1, 0, 1 };
                long[] keyHandles = null;

                // This loop retries on any Exception, not just UserFatalException, freeing one key
                // entry before each new attempt.
                while (true)
                    try
                    {
                        keyHandles = this.pkcs11.generateRSAKeyPair(this.sessionHandle, label, canDecrypt, canSign, keyBitLength, publicExponentBytes);
                        break;
                    }
                    catch (Exception e)
                    {
                        if (!removeKeyEntry())
                            throw e;
                    }
                // Element 0 of the returned handles is the public key and element 1 the private
                // key; only the modulus is read back, and the exponent is the one sent.
                BigInteger modulus = new BigInteger(1, this.pkcs11.getRSAPublicKeyModulus(this.sessionHandle, keyHandles[0]));
                BigInteger publicExponent = new BigInteger(1, publicExponentBytes);
                RSAPublicKey publicKey = new RSAPublicKey(modulus, publicExponent);
                TokenRSAPrivateKey privateKey = new TokenRSAPrivateKey(this.connection, this.userSessionHandle, keyHandles[1], this.slotId);
                return new KeyPair(publicKey, privateKey);
            }
            if (algorithm.equalsIgnoreCase("DSA"))
            {
                checkMechanism(16L, keyBitLength, true);
                DSAParams dsaParams = null;
                try
                {
                    // The DSA domain parameters come from the key length, and an unsupported
                    // length becomes a KeyGenerationException that the outer catch wraps again.
                    dsaParams = new DSAParams(keyBitLength);
                }
                catch (UserFatalException e)
                {
                    throw new KeyGenerationException("Invalid DSA key strength: " + e.getMessage() + "; found '" + keyBitLength + "'");
                }
                long[] keyHandles = null;
                while (true)
                    try
                    {
                        keyHandles = this.pkcs11.generateDSAKeyPair(this.sessionHandle, label, canDecrypt, canSign, dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());
                        break;
                    }
                    catch (Exception e)
                    {
                        if (!removeKeyEntry())
                            throw e;
                    }
                // The public key combines y read from the token with the same p, q and g used to
                // generate it, each read as a positive number.
                BigInteger y = new BigInteger(1, this.pkcs11.getDSAPublicKeyY(this.sessionHandle, keyHandles[0]));
                BigInteger p = new BigInteger(1, dsaParams.getP());
                BigInteger q = new BigInteger(1, dsaParams.getQ());
                BigInteger g = new BigInteger(1, dsaParams.getG());
                DSAPublicKey publicKey = new DSAPublicKey(y, p, q, g);
                TokenDSAPrivateKey privateKey = new TokenDSAPrivateKey(this.connection, this.userSessionHandle, keyHandles[1], this.slotId);
                return new KeyPair(publicKey, privateKey);
            }
            // This exception is also caught below, so callers see it wrapped in the generic
            // device-error message.
            throw new KeyGenerationException("For key-generation on tokens, only algorithms 'RSA' and 'DSA' are supported; found - '" + algorithm + "'");
        }
        catch (Exception e)
        {
            throw new KeyGenerationException("Error occurred on the Cryptoki device: " + e);
        }
    }

    CertRecord readOtherData(String keyId)
        throws UserFatalException
    {
        // Applies the same after-first-comma rule as stripPrefix, so writeOtherData and this
        // reader agree on the label.
        String label = keyId.substring(keyId.indexOf(',') + 1);
        // The read is required, so a missing record fails inside readString instead of reaching
        // the parser as null.
        String encoded = readString(true, label, true);
        try
        {
            return new CertRecord(encoded);
        }
        catch (ParseException e)
        {
            throw new UserFatalException("The data object '" + label + "' on the token does not contain a string encoding of an other data structure", e);
        }
    }

    /**
     * The label appears only in the error message; the key ID is read from the given handle.
     */
    String readKeyId(String label, long keyHandle)
        throws UserFatalException
    {
        try
        {
            return this.pkcs11.getKeyID(this.sessionHandle, keyHandle);
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while accessing the '" + label + "' key-identifier on the token", e);
        }
    }

    /**
     * A null or empty lookup returns null when the entry is optional; the error thrown when it is
     * required is caught below and wrapped, as are failures in loadPrivateKey.
     */
    TokenPrivateKey[] readPrivateKeys(String label, boolean required)
        throws UserFatalException
    {
        try
        {
            long[] handles = this.pkcs11.getPrivateKeyHandles(this.sessionHandle, label);
            TokenPrivateKey[] privateKeys = null;
            int count = 0;
            if ((handles == null) || ((count = handles.length) == 0))
            {
                if (!required)
                    return null;
                throw new UserFatalException("The required entry does not exist as a private key object in private memory");
            }
            privateKeys = new TokenPrivateKey[count];
            for (int i = 0; i < count; i++)
                privateKeys[i] = loadPrivateKey(handles[i]);
            return privateKeys;
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while accessing the '" + label + "' object on the token", e);
        }
    }

    /**
     * Unlike readPrivateKeys, this read is always required, and a zero handle becomes an error
     * wrapped by the catch below.
     */
    TokenPrivateKey readPrivateKey(String label)
        throws UserFatalException
    {
        try
        {
            long keyHandle = this.pkcs11.getPrivateKeyHandle(this.sessionHandle, label);
            if (keyHandle == 0L)
                throw new UserFatalException("The required entry does not exist as a private key object in private memory");
            return loadPrivateKey(keyHandle);
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while accessing the '" + label + "' object on the token", e);
        }
    }

    /**
     * Returns null for an optional missing label; public certificates are checked one by one
     * against their MAC objects, and the first failed check aborts the whole read.
     */
    List readCertificates(boolean isPrivate, String label, boolean required)
        throws UserFatalException
    {
        long[] handles = null;
        ArrayList certificates = null;
        int count = 0;
        try
        {
            handles = this.pkcs11.getCertificateHandles(this.sessionHandle, isPrivate, label);
            if ((handles == null) || ((count = handles.length) == 0))
            {
                if (!required)
                    return null;
                throw new UserFatalException("The required entry does not exist as a certificate object in the private memory");
            }
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while accessing one of the '" + label + "' certificate objects on the token", e);
        }
        certificates = new ArrayList(count);
        for (int i = 0; i < count; i++)
        {
            byte[] certBytes;
            try
            {
                certBytes = this.pkcs11.getCertificate(this.sessionHandle, handles[i]);
            }
            catch (Exception e)
            {
                throw new UserFatalException("An error occurred while accessing one of the '" + label + "' certificate objects on the token", e);
            }
            if (!isPrivate)
                try
                {
                    // The MAC object is found by a name derived from the recomputed MAC, and its
                    // stored bytes must also match; a missing object or a mismatch is reported as
                    // tampering without the cause.
                    byte[] mac = this.protectionMac.doFinal(certBytes);
                    long macHandle = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, Util.toString(mac, "") + "-MAC");
                    byte[] storedMac = this.pkcs11.getByteArrayObject(this.sessionHandle, macHandle);
                    if (!Arrays.equals(storedMac, mac))
                        throw new Exception();
                }
                catch (Exception e)
                {
                    throw new UserFatalException("One of the '" + label + "' public certificate objects on the token has been tampered");
                }
            try
            {
                certificates.add(new X509Certificate(certBytes));
            }
            catch (Exception e)
            {
                throw new UserFatalException("One of the '" + label + "' certificate objects on the token does not contain a properly formatted X.509 Certificate", e);
            }
        }
        return certificates;
    }

    /**
     * Looks up by label alone when keyId is null; public certificates are checked against their
     * MAC before parsing, and an optional missing certificate returns null.
     */
    X509Certificate readCertificate(boolean isPrivate, String label, String keyId, boolean hasIndex, boolean required)
        throws UserFatalException
    {
        byte[] certBytes = null;
        try
        {
            long certHandle = 0L;
            if (keyId == null)
                certHandle = this.pkcs11.getCertificateHandle(this.sessionHandle, isPrivate, label);
            else
                certHandle = this.pkcs11.getCertificateHandle(this.sessionHandle, isPrivate, label, Util.toASCIIBytes(keyId));
            if (certHandle == 0L)
            {
                if (!required)
                    return null;
                throw new UserFatalException("The required entry does not exist as a certificate object in the " + locationName(isPrivate) + " memory");
            }
            certBytes = this.pkcs11.getCertificate(this.sessionHandle, certHandle);
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while accessing the '" + label + "' certificate object on the token", e);
        }
        if (!isPrivate)
            try
            {
                byte[] mac = this.protectionMac.doFinal(certBytes);
                // With an index the stored MAC is fetched and compared byte for byte; without one,
                // a MAC object with the derived name must simply exist.
                if (hasIndex)
                {
                    long macHandle = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, label + "-MAC");
                    byte[] storedMac = this.pkcs11.getByteArrayObject(this.sessionHandle, macHandle);
                    if (!Arrays.equals(storedMac, mac))
                        throw new Exception();
                }
                else
                {
                    long macHandle = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, Util.toString(mac, "") + "-MAC");
                    if (macHandle == 0L)
                        throw new Exception();
                }
            }
            catch (Exception e)
            {
                throw new UserFatalException("The public certificate object '" + label + "' on the token has been tampered");
            }
        try
        {
            return new X509Certificate(certBytes);
        }
        catch (Exception e)
        {
            throw new UserFatalException("The certificate object '" + label + "' on the token does not contain a properly formatted X.509 Certificate", e);
        }
    }

    /**
     * Parses with Integer.valueOf, which does not trim: "12" gives 12, while " 12" fails and is
     * reported as not an integer; a missing optional value gives null.
     */
    Integer readInteger(boolean isPrivate, String label, boolean required)
        throws UserFatalException
    {
        String value = readString(isPrivate, label, required);
        if (value == null)
            return null;
        try
        {
            return Integer.valueOf(value);
        }
        catch (Exception e)
        {
            throw new UserFatalException("The data object '" + label + "' on the token does not represent an integer", e);
        }
    }

    /**
     * A zero handle is the token's not-found result: null for an optional entry, an error
     * otherwise, and that error is wrapped by the catch below.
     */
    String readString(boolean isPrivate, String label, boolean required)
        throws UserFatalException
    {
        try
        {
            long objectHandle = this.pkcs11.getStringHandle(this.sessionHandle, isPrivate, label);
            if (objectHandle == 0L)
            {
                if (!required)
                    return null;
                throw new UserFatalException("The required entry does not exist as a data object in the " + locationName(isPrivate) + " memory");
            }
            return this.pkcs11.getStringObject(this.sessionHandle, objectHandle);
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while accessing the '" + label + "' value on the token", e);
        }
    }

    /**
     * Same not-found rules as readString, applied to binary data objects.
     */
    byte[] readByteArray(boolean isPrivate, String label, boolean required)
        throws UserFatalException
    {
        try
        {
            long objectHandle = this.pkcs11.getByteArrayHandle(this.sessionHandle, isPrivate, label);
            if (objectHandle == 0L)
            {
                if (!required)
                    return null;
                throw new UserFatalException("The required entry does not exist as a data object in " + locationName(isPrivate) + " memory");
            }
            return this.pkcs11.getByteArrayObject(this.sessionHandle, objectHandle);
        }
        catch (Exception e)
        {
            throw new UserFatalException("An error occurred while accessing the '" + label + "' value on the token", e);
        }
    }

    // Creates the credentials and, unless existing objects are kept, clears the token
    // according to the given deletion mechanism
    static TokenCredentials openCredentials(PKCS11LibraryConnection connection, JNIPKCS11 pkcs11, long slotId, long userSessionHandle, long sessionHandle, boolean keepObjects, TokenDeletionMechanism deletionMechanism)
        throws UserFatalException
    {
        // The instance is prepared before any deletion, because the delete methods need the
        // session and JNI binding set by initialize.
        TokenCredentials credentials = new TokenCredentials();
        // The two handles are passed on in the other order: initialize takes the session handle
        // first.
        credentials.initialize(connection, pkcs11, slotId, sessionHandle, userSessionHandle);
        // A null deletion mechanism is treated like the fixed-label deletion, and a mechanism
        // matching neither option leaves the token as it is.
        if (!keepObjects)
            if ((deletionMechanism == null) || (deletionMechanism.matches(TokenDeletionMechanism.ENTRUST_OBJECTS)))
                credentials.deleteEntrustObjects();
            else if (deletionMechanism.matches(TokenDeletionMechanism.ALL_OBJECTS))
                credentials.deleteAllObjects();
        return credentials;
    }
    /**
     * Returns {user session, session}; the session, read-write, is opened first and used for
     * token initialisation, PIN setup and the final user login.
     */
    static long[] openSessions(JNIPKCS11 pkcs11, long slotId, SecureStringBuffer userPin, SecureStringBuffer soPin, SecureStringBuffer newUserPin, String tokenLabel)
        throws UserFatalException
    {
        // With a protected authentication path, every login, initToken and initPin call
        // passes null PINs instead of the supplied values.
        boolean protectedAuthPath = pkcs11.getTokenInfo(slotId).isFlagSet(TokenInfo.CKF_PROTECTED_AUTHENTICATION_PATH);
        // The token is reinitialised only when both the security-officer PIN and the label are
        // given; all open sessions on the slot are closed first.
        if ((soPin != null) && (tokenLabel != null))
        {
            // PKCS#11 refuses to initialise a token while sessions are open on it, so all sessions
            // on the slot are closed first.
            pkcs11.closeAllSessions(slotId);
            if (protectedAuthPath)
                pkcs11.initToken(slotId, null, tokenLabel);
            else
                pkcs11.initToken(slotId, soPin.toString(), tokenLabel);
        }
        // Opened after any reinitialisation, so it is a fresh read-write session on the token as
        // it now stands.
        long sessionHandle = pkcs11.openSession(slotId, true);
        // With the security-officer PIN, a login as the security officer initialises the user PIN
        // (to newUserPin when given, else to userPin), then logs out.
        if (soPin != null)
        {
            // A login already in place is accepted as it is, so an existing security-officer login
            // does not abort setup.
            try
            {
                if (protectedAuthPath)
                    pkcs11.login(sessionHandle, JNIPKCS11.CKU_SO, null);
                else
                    pkcs11.login(sessionHandle, JNIPKCS11.CKU_SO, soPin.toString());
            }
            catch (UserAlreadyLoggedInException e)
            {
            }
            if (newUserPin == null)
            {
                if (protectedAuthPath)
                    pkcs11.initPin(sessionHandle, null);
                else
                    pkcs11.initPin(sessionHandle, userPin.toString());
            }
            else if (protectedAuthPath)
                pkcs11.initPin(sessionHandle, null);
            else
                pkcs11.initPin(sessionHandle, newUserPin.toString());
            // PKCS#11 allows only one user type to be logged in per application, so the security
            // officer logs out before the user login below.
            pkcs11.logout(sessionHandle);
        }
        // Opened with false, unlike the first session, and never logged into directly; PKCS#11
        // shares login state across an application's sessions on a token.
        long userSessionHandle = pkcs11.openSession(slotId, false);
        try
        {
            // Uses newUserPin only when it was set above with soPin; for example, with newUserPin
            // given but no soPin, the existing userPin is used.
            if (protectedAuthPath)
                pkcs11.login(sessionHandle, JNIPKCS11.CKU_USER, null);
            else
                pkcs11.login(sessionHandle, JNIPKCS11.CKU_USER, ((soPin != null) && (newUserPin != null) ? newUserPin : userPin).toString());
        }
        catch (UserAlreadyLoggedInException e)
        {
        }
        // The user session is first, matching openCredentials, which passes the second element on
        // as the read-write session.
        return new long[] { userSessionHandle, sessionHandle };
    }
    
    /**
     * Keeps references to the caller's lists, so removeKeyEntry's removals and key swaps are seen
     * by the caller.
     */
    void setEntries(List entries, List backupEntries)
    {
        this.entries = entries;
        this.backupEntries = backupEntries;
    }
    /**
     * Derives the certificate-protection key from the secret plus SALT and initialises
     * protectionMac with it; the salted copy and the hasher state are wiped afterwards, while the
     * caller's secret array is not touched.
     */
    void initProtection(byte[] secret)
    {
        ByteArray saltedSecret = null;
        ExtendedHasher hasher = null;
        try
        {
            try
            {
                // A missing provider or algorithm becomes a SecurityException, which callers do
                // not have to declare.
                this.protectionMac = Mac.getInstance("CAST128", "Entrust");
            }
            catch (GeneralSecurityException e)
            {
                throw new SecurityException("The Entrust Provider is not installed!");
            }
            saltedSecret = new ByteArray(secret);
            saltedSecret.append(SALT);
            hasher = new ExtendedHasher();
            hasher.setInput(saltedSecret.getArray());
            // Asks the hasher for 16 output bytes, giving the 128-bit CAST128 key.
            byte[] keyBytes = hasher.getOutput(16, 2);
            this.protectionKey = new SecretKey(keyBytes, "CAST128");
            try
            {
                this.protectionMac.init(this.protectionKey);
            }
            catch (Exception e)
            {
                // The key is built here from a fixed-length hash, so an init failure is treated as
                // an internal error, not a user error.
                throw new RuntimeException("Logic Error: Internally generated certificate protection key is invalid: " + e.getMessage());
            }
        }
        finally
        {
            if (saltedSecret != null)
                saltedSecret.wipe();
            saltedSecret = null;
            if (hasher != null)
                hasher.wipe();
        }
    }
    /**
     * Stores the handles and fills the mechanism cache with the slot's mechanism codes, each
     * mapped to null until checkMechanism queries it; if the list cannot be read, construction
     * fails.
     */
    void initialize(PKCS11LibraryConnection connection, JNIPKCS11 pkcs11, long slotId, long sessionHandle, long userSessionHandle)
        throws UserFatalException
    {
        this.connection = connection;
        this.pkcs11 = pkcs11;
        this.slotId = slotId;
        this.sessionHandle = sessionHandle;
        this.userSessionHandle = userSessionHandle;
        this.mechanismInfos = new HashMap();
        long[] mechanisms = null;
        try
        {
            mechanisms = pkcs11.getMechanismList(slotId).getMechanisms();
        }
        catch (Exception e)
        {
            throw new UserFatalException("Unable to determine which mechansims the token supports", e);
        }
        // Mechanism details are looked up lazily by checkMechanism
        if (mechanisms != null)
        {
            int count = mechanisms.length;
            for (int i = 0; i < count; i++)
                this.mechanismInfos.put(new Long(mechanisms[i]), null);
        }
    }
    /**
     * Sets the user session handle to 0, so keys later built by writePrivateKey or generateKeyPair
     * carry 0 as their session.
     */
    void initializeDefault(PKCS11LibraryConnection connection, JNIPKCS11 pkcs11, long slotId, long sessionHandle)
        throws UserFatalException
    {
        initialize(connection, pkcs11, slotId, sessionHandle, 0L);
    }
}
