package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.DSAParams;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.MechanismInfo;
import com.solrator.toolkit.pkcs11.MechanismList;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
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

final class TokenCredentials
    implements KeyGenerationUtil
{
    private long sessionHandle;
    private long userSessionHandle;
    private Map mechanismInfos;
    private SecretKey protectionKey;
    private Mac protectionMac;
    private List entries;
    private List backupEntries;
    private PKCS11LibraryConnection connection;
    private JNIPKCS11 pkcs11;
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
     * max, and, for key-pair generation, flag 65536 is set in its info.
     */
    private void checkMechanism(long paramLong, int paramInt, boolean paramBoolean)
        throws UserFatalException
    {
        Long localLong = new Long(paramLong);
        MechanismInfo localMechanismInfo = null;
        // Entries are seeded with null values by initialize; the first lookup fetches the info
        // from the token and caches it, so later checks make no token call.
        if (this.mechanismInfos.containsKey(localLong))
            if ((localMechanismInfo = (MechanismInfo)this.mechanismInfos.get(localLong)) == null)
                try
                {
                    localMechanismInfo = this.pkcs11.getMechanismInfo(this.slotId, paramLong);
                    this.mechanismInfos.put(localLong, localMechanismInfo);
                }
                catch (Exception localException)
                {
                    throw new UserFatalException("Unable to determine information about the '" + MechanismList.getMechanismName(paramLong) + "' mechanism", localException);
                }
        // Also reached when the mechanism is absent from the map, i.e. not listed by the token.
        if (localMechanismInfo == null)
            throw new UserFatalException("The '" + MechanismList.getMechanismName(paramLong) + "' mechanism is required but not supported by the token");
        long l1 = localMechanismInfo.getMinKeySize();
        long l2 = localMechanismInfo.getMaxKeySize();
        if ((paramInt < l1) || (paramInt > l2))
            throw new UserFatalException("The token does not support the '" + MechanismList.getMechanismName(paramLong) + "' mechanism with '" + paramInt + "' key strength");
        if ((paramBoolean) && (!localMechanismInfo.isFlagSet(65536L)))
            throw new UserFatalException("The token does not support the '" + MechanismList.getMechanismName(paramLong) + "' mechanism for key-pair generation'");
    }

    /**
     * Drops everything up to and including the first comma; with no comma, indexOf gives -1 and
     * the whole string is returned.
     */
    private static String stripPrefix(String paramString)
    {
        return paramString.substring(paramString.indexOf(',') + 1);
    }

    private static String locationName(boolean paramBoolean)
    {
        return paramBoolean ? "private" : "public";
    }

    /**
     * A failure on any handle stops the loop, leaving later objects in place.
     */
    private void destroyObjects(long[] paramArrayOfLong)
        throws UserFatalException
    {
        int i = paramArrayOfLong.length;
        if (i == 0)
            return;
        for (int j = 0; j < i; j++)
            this.pkcs11.destroyObject(this.sessionHandle, paramArrayOfLong[j]);
    }

    private TokenPrivateKey loadPrivateKey(long paramLong)
        throws UserFatalException
    {
        TokenPrivateKey localTokenPrivateKey = null;
        // Type 0 is treated as RSA and type 1 as DSA; any other type is rejected.
        int i = this.pkcs11.getSigningKeyType(this.sessionHandle, paramLong);
        if (i == 0)
            localTokenPrivateKey = new TokenRSAPrivateKey(this.connection, this.sessionHandle, paramLong, this.slotId);
        else if (i == 1)
            localTokenPrivateKey = new TokenDSAPrivateKey(this.connection, this.sessionHandle, paramLong, this.slotId);
        else
            throw new UserFatalException("The private key object has an unsupported key type");
        return localTokenPrivateKey;
    }

    // Frees space on the token by deleting one private key entry, preferring one
    // whose key can be replaced by a same-named entry from the backup list
    private boolean removeKeyEntry()
    {
        if (this.entries == null)
            return false;
        CmpSigningKeyInfo localCmpSigningKeyInfo1 = null;
        CmpSigningKeyInfo localCmpSigningKeyInfo2 = null;
        CmpSigningKeyInfo localCmpSigningKeyInfo3 = null;
        Iterator localIterator = this.entries.iterator();
        while (localIterator.hasNext())
        {
            CmpSigningKeyInfo localCmpSigningKeyInfo4 = (CmpSigningKeyInfo)localIterator.next();
            // Only removable entries whose key still lives on the token can free token space; the
            // first such entry is kept as a fallback.
            if ((localCmpSigningKeyInfo4.getCertRecord().isUsed()) && ((localCmpSigningKeyInfo4.getKey() instanceof TokenPrivateKey)))
            {
                if (localCmpSigningKeyInfo3 == null)
                    localCmpSigningKeyInfo3 = localCmpSigningKeyInfo4;
                String str = localCmpSigningKeyInfo4.getKeyIdentifier();
                Iterator localIterator2 = this.backupEntries.iterator();
                while (localIterator2.hasNext())
                {
                    CmpSigningKeyInfo localCmpSigningKeyInfo5 = (CmpSigningKeyInfo)localIterator2.next();
                    if (str.equals(localCmpSigningKeyInfo5.getKeyIdentifier()))
                    {
                        localCmpSigningKeyInfo1 = localCmpSigningKeyInfo4;
                        localCmpSigningKeyInfo2 = localCmpSigningKeyInfo5;
                        break;
                    }
                }
                if (localCmpSigningKeyInfo1 != null)
                    break;
            }
        }
        // Without a backup match, the first removable entry is deleted outright and dropped from
        // the list.
        if (localCmpSigningKeyInfo1 == null)
        {
            localCmpSigningKeyInfo1 = localCmpSigningKeyInfo3;
            localCmpSigningKeyInfo2 = null;
        }
        if (localCmpSigningKeyInfo1 == null)
            return false;
        long l;
        try
        {
            l = ((TokenPrivateKey)localCmpSigningKeyInfo1.getKey()).getObjectHandle();
            this.pkcs11.destroyObject(this.sessionHandle, l);
            deleteOtherData(localCmpSigningKeyInfo1.getKeyIdentifier());
        }
        catch (Exception localException)
        {
            return false;
        }
        // With a backup match, the entry stays listed but now points at the backup key, so the
        // credential remains usable after the token copy is gone.
        if (localCmpSigningKeyInfo2 != null)
            localCmpSigningKeyInfo1.setKey(localCmpSigningKeyInfo2.getKey());
        else
            this.entries.remove(localCmpSigningKeyInfo1);
        return true;
    }

    void destroyProtectionKey()
    {
        if (this.protectionKey != null)
        {
            this.protectionKey.destroyCriticalData();
            this.protectionKey = null;
        }
    }

    /**
     * Objects are matched by label in fixed groups; the first failure aborts the rest and is
     * reported as a single fatal error.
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
            destroyObjects(this.pkcs11.getDataObjectHandles(this.sessionHandle, "Entrust"));
            destroyObjects(this.pkcs11.getPrivateKeyHandles(this.sessionHandle, "DELETE THIS"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, true, "CA Certificates"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, false, "CA Certificates"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, true, "ROOT CA"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, false, "ROOT CA"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, true, "Intermediate CA Certificates"));
            destroyObjects(this.pkcs11.getCertificateHandles(this.sessionHandle, false, "Intermediate CA Certificates"));
        }
        catch (Exception localException)
        {
            throw new UserFatalException("Unable to delete all the Entrust objects from the token", localException);
        }
    }

    void deleteAllObjects()
        throws UserFatalException
    {
        try
        {
            long[] arrayOfLong = this.pkcs11.getAllObjectHandles(this.sessionHandle);
            if (arrayOfLong != null)
                for (int i = 0; i < arrayOfLong.length; i++)
                    this.pkcs11.destroyObject(this.sessionHandle, arrayOfLong[i]);
        }
        catch (Exception localException)
        {
            throw new UserFatalException("Unable to delete all the objects from the token", localException);
        }
    }

    /**
     * The name is reduced by stripPrefix before lookup, matching how writeOtherData stores it; a
     * missing object is not an error.
     */
    void deleteOtherData(String paramString)
        throws UserFatalException
    {
        paramString = stripPrefix(paramString);
        try
        {
            long l = this.pkcs11.getDataObjectHandle(this.sessionHandle, true, paramString);
            if (l != 0L)
                this.pkcs11.destroyObject(this.sessionHandle, l);
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while deleting the '" + paramString + "' other data from the token", localException);
        }
    }

    /**
     * For public certificates the MAC object in private memory is also removed; it is found by
     * fixed label when the last flag is set, otherwise by the hex of the MAC over the deleted
     * certificate.
     */
    void deleteCertificate(boolean paramBoolean1, String paramString1, String paramString2, boolean paramBoolean2)
        throws UserFatalException
    {
        try
        {
            long l1 = 0L;
            if (paramString2 == null)
                l1 = this.pkcs11.getCertificateHandle(this.sessionHandle, paramBoolean1, paramString1);
            else
                l1 = this.pkcs11.getCertificateHandle(this.sessionHandle, paramBoolean1, paramString1, Util.toASCIIBytes(paramString2));
            byte[] arrayOfByte = null;
            if (l1 != 0L)
            {
                arrayOfByte = this.pkcs11.getCertificate(this.sessionHandle, l1);
                this.pkcs11.destroyObject(this.sessionHandle, l1);
            }
            if (!paramBoolean1)
            {
                long l2 = 0L;
                if (paramBoolean2)
                    l2 = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, paramString1 + "-MAC");
                else
                {
                    // Without the certificate bytes the MAC-derived label cannot be computed, so
                    // nothing more is deleted.
                    if (l1 == 0L)
                        return;
                    byte[] arrayOfByte1 = this.protectionMac.doFinal(arrayOfByte);
                    l2 = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, Util.toString(arrayOfByte1, "") + "-MAC");
                }
                if (l2 != 0L)
                    this.pkcs11.destroyObject(this.sessionHandle, l2);
            }
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while deleting the '" + paramString1 + "' certificate from the token", localException);
        }
    }

    /**
     * Skips the write when the stored encoding is identical; otherwise the old object is replaced
     * rather than duplicated.
     */
    void writeOtherData(CertRecord paramCertRecord, String paramString)
        throws UserFatalException
    {
        paramString = stripPrefix(paramString);
        try
        {
            String str = paramCertRecord.toEncodedString();
            long l = this.pkcs11.getDataObjectHandle(this.sessionHandle, true, paramString);
            if (l != 0L)
            {
                String str1 = this.pkcs11.getStringObject(this.sessionHandle, l);
                if (str1.equals(str))
                    return;
                this.pkcs11.destroyObject(this.sessionHandle, l);
            }
            // Each failed write removes one key entry and retries, until it succeeds or nothing
            // more can be removed.
            while (true)
                try
                {
                    this.pkcs11.setStringObject(this.sessionHandle, true, paramString, "Entrust", str);
                    break;
                }
                catch (UserFatalException localUserFatalException)
                {
                    if (!removeKeyEntry())
                        throw localUserFatalException;
                }
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while writing the '" + paramString + "' other data to the token", localException);
        }
    }

    /**
     * The last flag selects whether an existing certificate is compared by encoded bytes or by key
     * ID; a match leaves the token untouched.
     */
    void writeCertificateIfChanged(X509Certificate paramX509Certificate, boolean paramBoolean1, String paramString1, String paramString2, boolean paramBoolean2)
        throws UserFatalException
    {
        try
        {
            long l = 0L;
            if (paramBoolean2)
                l = this.pkcs11.getCertificateHandle(this.sessionHandle, paramBoolean1, paramString1);
            else
                l = this.pkcs11.getCertificateHandle(this.sessionHandle, paramBoolean1, paramString1, Util.toASCIIBytes(paramString2));
            if (l != 0L)
            {
                if (paramBoolean2)
                {
                    byte[] arrayOfByte = this.pkcs11.getCertificate(this.sessionHandle, l);
                    byte[] arrayOfByte1 = paramX509Certificate.getEncoded();
                    if (Arrays.equals(arrayOfByte, arrayOfByte1))
                        return;
                }
                else
                {
                    String str = this.pkcs11.getKeyID(this.sessionHandle, l);
                    if (str.equals(paramString2))
                        return;
                }
                this.pkcs11.destroyObject(this.sessionHandle, l);
                if ((!paramBoolean1) && (paramBoolean2))
                {
                    long l1 = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, paramString1 + "-MAC");
                    if (l1 != 0L)
                        this.pkcs11.destroyObject(this.sessionHandle, l1);
                }
            }
            writeCertificate(paramX509Certificate, paramBoolean1, paramString1, paramString2, paramBoolean2);
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while writing the '" + paramString1 + "' certificate to the token", localException);
        }
    }

    void writeString(String paramString1, boolean paramBoolean, String paramString2)
        throws UserFatalException
    {
        try
        {
            long l = this.pkcs11.getStringHandle(this.sessionHandle, paramBoolean, paramString2);
            if (l != 0L)
            {
                String str = this.pkcs11.getStringObject(this.sessionHandle, l);
                if (str.equals(paramString1))
                    return;
                this.pkcs11.destroyObject(this.sessionHandle, l);
            }
            // Only private-memory writes retry after freeing space; public writes get one attempt.
            if (paramBoolean)
                while (true)
                    try
                    {
                        this.pkcs11.setStringObject(this.sessionHandle, true, paramString2, paramString1);
                        return;
                    }
                    catch (UserFatalException localUserFatalException)
                    {
                        if (!removeKeyEntry())
                            throw localUserFatalException;
                    }
            this.pkcs11.setStringObject(this.sessionHandle, paramBoolean, paramString2, paramString1);
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while writing the '" + paramString2 + "' string to the token", localException);
        }
    }

    /**
     * Writes without looking up or removing an existing object of the same name.
     */
    void writeOtherDataOverwrite(CertRecord paramCertRecord, String paramString)
        throws UserFatalException
    {
        paramString = stripPrefix(paramString);
        try
        {
            String str = paramCertRecord.toEncodedString();
            while (true)
                try
                {
                    this.pkcs11.setStringObject(this.sessionHandle, true, paramString, "Entrust", str);
                    break;
                }
                catch (UserFatalException localUserFatalException)
                {
                    if (!removeKeyEntry())
                        throw localUserFatalException;
                }
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while writing the '" + paramString + "' other data to the token", localException);
        }
    }

    /**
     * Private certificates are written with the space-freeing retry and need no MAC; public ones
     * get a single attempt followed by a MAC object.
     */
    void writeCertificate(X509Certificate paramX509Certificate, boolean paramBoolean1, String paramString1, String paramString2, boolean paramBoolean2)
        throws UserFatalException
    {
        byte[] arrayOfByte1 = null;
        if (paramString2 != null)
            arrayOfByte1 = Util.toASCIIBytes(paramString2);
        try
        {
            if (paramBoolean1)
                while (true)
                    try
                    {
                        this.pkcs11.setCertificate(this.sessionHandle, true, paramString1, arrayOfByte1, paramX509Certificate);
                        return;
                    }
                    catch (UserFatalException localUserFatalException)
                    {
                        if (!removeKeyEntry())
                            throw localUserFatalException;
                    }
            this.pkcs11.setCertificate(this.sessionHandle, paramBoolean1, paramString1, arrayOfByte1, paramX509Certificate);
            // Certificates in public memory are protected by a MAC stored in private memory
            try
            {
                byte[] arrayOfByte2 = this.protectionMac.doFinal(paramX509Certificate.getEncoded());
                if (paramBoolean2)
                    this.pkcs11.setByteArrayObject(this.sessionHandle, true, paramString1 + "-MAC", arrayOfByte2);
                else
                    this.pkcs11.setByteArrayObject(this.sessionHandle, true, Util.toString(arrayOfByte2, "") + "-MAC", "Entrust", arrayOfByte2);
            }
            catch (Exception localException1)
            {
                throw new UserFatalException("Could not protect the certificate in public memory", localException1);
            }
        }
        catch (Exception localException2)
        {
            throw new UserFatalException("An error occurred while writing the '" + paramString1 + "' certificate to the token", localException2);
        }
    }

    /**
     * Prefers transferring the key wrapped under a temporary token 3DES key; plain attribute
     * transfer is only allowed outside FIPS mode and when the first flag does not demand wrapping.
     */
    TokenPrivateKey writePrivateKey(ProviderPrivateKey paramPrivateKey, String paramString1, String paramString2, Integer paramInteger, boolean paramBoolean1, boolean paramBoolean2)
        throws UserFatalException
    {
        byte[] arrayOfByte1 = null;
        long l1 = 0L;
        byte[] arrayOfByte2 = null;
        byte[] arrayOfByte3 = null;
        byte[] arrayOfByte4 = null;
        byte[] arrayOfByte5 = null;
        byte[] arrayOfByte6 = null;
        byte[] arrayOfByte7 = null;
        byte[] arrayOfByte8 = null;
        byte[] arrayOfByte9 = null;
        byte[] arrayOfByte10 = null;
        byte[] arrayOfByte12 = null;
        try
        {
            SecretKey localSecretKey = null;
            try
            {
                l1 = this.pkcs11.create3DESKey(this.sessionHandle);
                localSecretKey = this.pkcs11.get3DESKeySecure(this.sessionHandle, l1);
            }
            catch (Exception localException1)
            {
                // In FIPS mode the missing 3DES wrapping is always fatal; otherwise the first flag
                // decides whether to fall back to plain transfer.
                if (SecurityEngine.isInFIPSMode())
                    throw new UserFatalException("The Toolkit is operating in FIPS mode, but the token does not support securely writing the private key (transfer using 3DES key wrapping)", localException1);
                if (paramBoolean1)
                    throw new UserFatalException("The token does not support securely writing the private key (transfer using 3DES key wrapping)", localException1);
            }
            String str = paramPrivateKey.getAlgorithm();
            if ((!str.equals("RSA")) && (!str.equals("DSA")))
                throw new UserFatalException("Only 'RSA' or 'DSA' private keys can be written to the token; found '" + str + "'");
            boolean bool1 = true;
            boolean bool2 = true;
            // Bit 4 of the usage value drives the first token flag, and bit 1 or 2 the second;
            // with no value both stay true.
            if (paramInteger != null)
            {
                int i = paramInteger.intValue();
                bool1 = (i & 0x4) != 0;
                bool2 = ((i & 0x1) != 0) || ((i & 0x2) != 0);
            }
            arrayOfByte1 = PrivateKeyEncoder.getKeyBytes(paramPrivateKey);
            long l2 = 0L;
            byte[] arrayOfByte11 = Util.toASCIIBytes(paramString2);
            if (localSecretKey != null)
            {
                if (str.equals("RSA"))
                {
                    arrayOfByte2 = CryptoUtils.getMagnitude(new RSAPrivateKey(arrayOfByte1).getModulus());
                    // Key size in bits comes from the modulus byte length, e.g. a 256-byte modulus
                    // checks 2048 bits.
                    checkMechanism(0L, arrayOfByte2.length * 8, false);
                    while (true)
                        try
                        {
                            l2 = this.pkcs11.setRSAPrivateKeySecure(this.sessionHandle, l1, localSecretKey, paramString1, arrayOfByte11, bool1, bool2, arrayOfByte1);
                            break;
                        }
                        catch (UserFatalException localUserFatalException2)
                        {
                            // Space is freed and the write retried only when the last flag allows
                            // it; otherwise the failure stands.
                            if (!paramBoolean2 || !removeKeyEntry())
                                throw localUserFatalException2;
                        }
                    // The returned key uses the user session, while the object was created through
                    // the other session.
                    TokenRSAPrivateKey localTokenRSAPrivateKey1 = new TokenRSAPrivateKey(this.connection, this.userSessionHandle, l2, this.slotId);
                    SecureUtils.wipe(arrayOfByte2);
                    arrayOfByte2 = null;
                    return localTokenRSAPrivateKey1;
                }
                arrayOfByte3 = CryptoUtils.getMagnitude(new DSAPrivateKey(arrayOfByte1).getParams().getP());
                checkMechanism(16L, arrayOfByte3.length * 8, false);
                while (true)
                    try
                    {
                        l2 = this.pkcs11.setDSAPrivateKeySecure(this.sessionHandle, l1, localSecretKey, paramString1, arrayOfByte11, bool1, bool2, arrayOfByte1);
                        break;
                    }
                    catch (UserFatalException localUserFatalException3)
                    {
                        if (!paramBoolean2 || !removeKeyEntry())
                            throw localUserFatalException3;
                    }
                TokenDSAPrivateKey localTokenDSAPrivateKey1 = new TokenDSAPrivateKey(this.connection, this.userSessionHandle, l2, this.slotId);
                SecureUtils.wipe(arrayOfByte3);
                arrayOfByte3 = null;
                return localTokenDSAPrivateKey1;
            }
            if (str.equals("RSA"))
            {
                RSAPrivateKey localRSAPrivateKey = new RSAPrivateKey(arrayOfByte1);
                arrayOfByte4 = CryptoUtils.getMagnitude(localRSAPrivateKey.getModulus());
                arrayOfByte5 = CryptoUtils.getMagnitude(localRSAPrivateKey.getPublicExponent());
                arrayOfByte6 = CryptoUtils.getMagnitude(localRSAPrivateKey.getPrivateExponent());
                arrayOfByte7 = CryptoUtils.getMagnitude(localRSAPrivateKey.getPrimeP());
                arrayOfByte8 = CryptoUtils.getMagnitude(localRSAPrivateKey.getPrimeQ());
                arrayOfByte9 = CryptoUtils.getMagnitude(localRSAPrivateKey.getPrimeExponentP());
                arrayOfByte10 = CryptoUtils.getMagnitude(localRSAPrivateKey.getPrimeExponentQ());
                arrayOfByte12 = CryptoUtils.getMagnitude(localRSAPrivateKey.getCrtCoefficient());
                checkMechanism(0L, arrayOfByte4.length * 8, false);
                while (true)
                    try
                    {
                        l2 = this.pkcs11.setRSAPrivateKey(this.sessionHandle, paramString1, arrayOfByte11, bool1, bool2, arrayOfByte4, arrayOfByte5, arrayOfByte6, arrayOfByte7, arrayOfByte8, arrayOfByte9, arrayOfByte10, arrayOfByte12);
                        break;
                    }
                    catch (UserFatalException localUserFatalException1)
                    {
                        if (!paramBoolean2 || !removeKeyEntry())
                            throw localUserFatalException1;
                    }
                TokenRSAPrivateKey localTokenRSAPrivateKey2 = new TokenRSAPrivateKey(this.connection, this.userSessionHandle, l2, this.slotId);
                SecureUtils.wipe(arrayOfByte4);
                arrayOfByte4 = null;
                SecureUtils.wipe(arrayOfByte5);
                arrayOfByte5 = null;
                SecureUtils.wipe(arrayOfByte6);
                arrayOfByte6 = null;
                SecureUtils.wipe(arrayOfByte7);
                arrayOfByte7 = null;
                SecureUtils.wipe(arrayOfByte8);
                arrayOfByte8 = null;
                SecureUtils.wipe(arrayOfByte9);
                arrayOfByte9 = null;
                SecureUtils.wipe(arrayOfByte10);
                arrayOfByte10 = null;
                SecureUtils.wipe(arrayOfByte12);
                arrayOfByte12 = null;
                return localTokenRSAPrivateKey2;
            }
            DSAPrivateKey localDSAPrivateKey = new DSAPrivateKey(arrayOfByte1);
            arrayOfByte3 = CryptoUtils.getMagnitude(localDSAPrivateKey.getParams().getP());
            arrayOfByte4 = CryptoUtils.getMagnitude(localDSAPrivateKey.getParams().getQ());
            arrayOfByte5 = CryptoUtils.getMagnitude(localDSAPrivateKey.getParams().getG());
            arrayOfByte6 = CryptoUtils.getMagnitude(localDSAPrivateKey.getX());
            checkMechanism(16L, arrayOfByte3.length * 8, false);
            while (true)
                try
                {
                    l2 = this.pkcs11.setDSAPrivateKey(this.sessionHandle, paramString1, arrayOfByte11, bool1, bool2, arrayOfByte3, arrayOfByte4, arrayOfByte5, arrayOfByte6);
                    break;
                }
                catch (UserFatalException localUserFatalException4)
                {
                    if (!paramBoolean2 || !removeKeyEntry())
                        throw localUserFatalException4;
                }
            TokenDSAPrivateKey localTokenDSAPrivateKey2 = new TokenDSAPrivateKey(this.connection, this.userSessionHandle, l2, this.slotId);
            SecureUtils.wipe(arrayOfByte3);
            arrayOfByte3 = null;
            SecureUtils.wipe(arrayOfByte4);
            arrayOfByte4 = null;
            SecureUtils.wipe(arrayOfByte5);
            arrayOfByte5 = null;
            SecureUtils.wipe(arrayOfByte6);
            arrayOfByte6 = null;
            return localTokenDSAPrivateKey2;
        }
        catch (Exception localException2)
        {
            throw new UserFatalException("An error occurred while writing the '" + paramString1 + "' private key with key-identifier '" + paramString2 + "'" + "to the token", localException2);
        }
        finally
        {
            // The temporary 3DES key is destroyed on every path, including success; failure to
            // destroy is ignored so the original outcome stands.
            if (l1 != 0L)
                try
                {
                    this.pkcs11.destroyObject(this.sessionHandle, l1);
                }
                catch (Exception localException3)
                {}
            // All key-material buffers are wiped here as well, covering the exception paths where
            // the early wipes were skipped.
            SecureUtils.wipe(arrayOfByte1);
            arrayOfByte1 = null;
            SecureUtils.wipe(arrayOfByte2);
            arrayOfByte2 = null;
            SecureUtils.wipe(arrayOfByte3);
            arrayOfByte3 = null;
            SecureUtils.wipe(arrayOfByte4);
            arrayOfByte4 = null;
            SecureUtils.wipe(arrayOfByte5);
            arrayOfByte5 = null;
            SecureUtils.wipe(arrayOfByte6);
            arrayOfByte6 = null;
            SecureUtils.wipe(arrayOfByte7);
            arrayOfByte7 = null;
            SecureUtils.wipe(arrayOfByte8);
            arrayOfByte8 = null;
            SecureUtils.wipe(arrayOfByte9);
            arrayOfByte9 = null;
            SecureUtils.wipe(arrayOfByte10);
            arrayOfByte10 = null;
            SecureUtils.wipe(arrayOfByte12);
            arrayOfByte12 = null;
        }
    }

    /**
     * Label and key ID are updated separately, each with its own space-freeing retry, so a failure
     * on the second leaves the new label already set.
     */
    void updatePrivateKeyLabel(TokenPrivateKey paramTokenPrivateKey, String paramString1, String paramString2)
        throws UserFatalException
    {
        try
        {
            long l = paramTokenPrivateKey.getObjectHandle();
            while (true)
                try
                {
                    this.pkcs11.setNewLabel(this.sessionHandle, l, paramString1);
                    break;
                }
                catch (UserFatalException localUserFatalException1)
                {
                    if (!removeKeyEntry())
                        throw localUserFatalException1;
                }
            while (true)
                try
                {
                    this.pkcs11.setKeyID(this.sessionHandle, l, paramString2);
                    break;
                }
                catch (UserFatalException localUserFatalException2)
                {
                    if (!removeKeyEntry())
                        throw localUserFatalException2;
                }
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while writing the '" + paramString1 + "' private key label and key-identifier to the token", localException);
        }
    }

    /**
     * Keys are first labelled with a placeholder; usage "encryption" (any case) clears the second
     * flag and exact "verification" clears the first.
     */
    public KeyPair generateKeyPair(String paramString1, int paramInt, AlgorithmParameterSpec algorithmparameterspec, String paramString2)
        throws KeyGenerationException
    {
        boolean bool1 = true;
        boolean bool2 = true;
        String str = "DELETE THIS";
        if (paramString2.equalsIgnoreCase("encryption"))
            bool2 = false;
        else if (paramString2.equals("verification"))
            bool1 = false;
        try
        {
            if (paramString1.equalsIgnoreCase("RSA"))
            {
                checkMechanism(0L, paramInt, true);
                // Public exponent 65537, also used to rebuild the public key, since only the
                // modulus is read back from the token.
                byte[] arrayOfByte1 = new byte[] { 1, 0, 1 };
                long[] arrayOfLong = null;

                while (true)
                    try
                    {
                        arrayOfLong = this.pkcs11.generateRSAKeyPair(this.sessionHandle, str, bool1, bool2, paramInt, arrayOfByte1);
                        break;
                    }
                    catch (Exception localException2)
                    {
                        if (!removeKeyEntry())
                            throw localException2;
                    }
                // Index 0 is the public key object handle and index 1 the private key handle.
                BigInteger localBigInteger1 = new BigInteger(1, this.pkcs11.getRSAPublicKeyModulus(this.sessionHandle, arrayOfLong[0]));
                BigInteger localBigInteger2 = new BigInteger(1, arrayOfByte1);
                RSAPublicKey localRSAPublicKey = new RSAPublicKey(localBigInteger1, localBigInteger2);
                TokenRSAPrivateKey localTokenRSAPrivateKey = new TokenRSAPrivateKey(this.connection, this.userSessionHandle, arrayOfLong[1], this.slotId);
                return new KeyPair(localRSAPublicKey, localTokenRSAPrivateKey);
            }
            if (paramString1.equalsIgnoreCase("DSA"))
            {
                checkMechanism(16L, paramInt, true);
                DSAParams localDSAParams = null;
                try
                {
                    // DSA parameters are derived from the requested strength; an unsupported
                    // strength becomes a key-generation error.
                    localDSAParams = new DSAParams(paramInt);
                }
                catch (UserFatalException localUserFatalException)
                {
                    throw new KeyGenerationException("Invalid DSA key strength: " + localUserFatalException.getMessage() + "; found '" + paramInt + "'");
                }
                long[] arrayOfLong = null;
                while (true)
                    try
                    {
                        arrayOfLong = this.pkcs11.generateDSAKeyPair(this.sessionHandle, str, bool1, bool2, localDSAParams.getP(), localDSAParams.getQ(), localDSAParams.getG());
                        break;
                    }
                    catch (Exception localException3)
                    {
                        if (!removeKeyEntry())
                            throw localException3;
                    }
                BigInteger localBigInteger3 = new BigInteger(1, this.pkcs11.getDSAPublicKeyY(this.sessionHandle, arrayOfLong[0]));
                BigInteger localBigInteger4 = new BigInteger(1, localDSAParams.getP());
                BigInteger localBigInteger5 = new BigInteger(1, localDSAParams.getQ());
                BigInteger localBigInteger6 = new BigInteger(1, localDSAParams.getG());
                DSAPublicKey localDSAPublicKey = new DSAPublicKey(localBigInteger3, localBigInteger4, localBigInteger5, localBigInteger6);
                TokenDSAPrivateKey localTokenDSAPrivateKey = new TokenDSAPrivateKey(this.connection, this.userSessionHandle, arrayOfLong[1], this.slotId);
                return new KeyPair(localDSAPublicKey, localTokenDSAPrivateKey);
            }
            throw new KeyGenerationException("For key-generation on tokens, only algorithms 'RSA' and 'DSA' are supported; found - '" + paramString1 + "'");
        }
        catch (Exception localException1)
        {
            throw new KeyGenerationException("Error occurred on the Cryptoki device: " + localException1);
        }
    }

    CertRecord readOtherData(String paramString)
        throws UserFatalException
    {
        // Same comma-prefix stripping as stripPrefix; the data object must exist or an error is
        // thrown.
        String str1 = paramString.substring(paramString.indexOf(',') + 1);
        String str2 = readString(true, str1, true);
        try
        {
            return new CertRecord(str2);
        }
        catch (ParseException localParseException)
        {
            throw new UserFatalException("The data object '" + str1 + "' on the token does not contain a string encoding of an other data structure", localParseException);
        }
    }

    String readKeyId(String paramString, long paramLong)
        throws UserFatalException
    {
        try
        {
            return this.pkcs11.getKeyID(this.sessionHandle, paramLong);
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while accessing the '" + paramString + "' key-identifier on the token", localException);
        }
    }

    TokenPrivateKey[] readPrivateKeys(String paramString, boolean paramBoolean)
        throws UserFatalException
    {
        try
        {
            long[] arrayOfLong = this.pkcs11.getPrivateKeyHandles(this.sessionHandle, paramString);
            TokenPrivateKey[] arrayOfTokenPrivateKey = null;
            int i = 0;
            // A null or empty handle list returns null unless the entry is required.
            if ((arrayOfLong == null) || ((i = arrayOfLong.length) == 0))
            {
                if (!paramBoolean)
                    return null;
                throw new UserFatalException("The required entry does not exist as a private key object in private memory");
            }
            arrayOfTokenPrivateKey = new TokenPrivateKey[i];
            for (int j = 0; j < i; j++)
                arrayOfTokenPrivateKey[j] = loadPrivateKey(arrayOfLong[j]);
            return arrayOfTokenPrivateKey;
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while accessing the '" + paramString + "' object on the token", localException);
        }
    }

    TokenPrivateKey readPrivateKey(String paramString)
        throws UserFatalException
    {
        try
        {
            long l = this.pkcs11.getPrivateKeyHandle(this.sessionHandle, paramString);
            if (l == 0L)
                throw new UserFatalException("The required entry does not exist as a private key object in private memory");
            return loadPrivateKey(l);
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while accessing the '" + paramString + "' object on the token", localException);
        }
    }

    /**
     * Public certificates are each checked against a MAC in private memory; any missing or unequal
     * MAC is reported as tampering.
     */
    List readCertificates(boolean paramBoolean1, String paramString, boolean paramBoolean2)
        throws UserFatalException
    {
        long[] arrayOfLong = null;
        ArrayList localArrayList = null;
        int j = 0;
        try
        {
            arrayOfLong = this.pkcs11.getCertificateHandles(this.sessionHandle, paramBoolean1, paramString);
            if ((arrayOfLong == null) || ((j = arrayOfLong.length) == 0))
            {
                if (!paramBoolean2)
                    return null;
                throw new UserFatalException("The required entry does not exist as a certificate object in the private memory");
            }
        }
        catch (Exception localException1)
        {
            throw new UserFatalException("An error occurred while accessing one of the '" + paramString + "' certificate objects on the token", localException1);
        }
        localArrayList = new ArrayList(j);
        for (int i = 0; i < j; i++)
        {
            byte[] arrayOfByte;
            try
            {
                arrayOfByte = this.pkcs11.getCertificate(this.sessionHandle, arrayOfLong[i]);
            }
            catch (Exception localException2)
            {
                throw new UserFatalException("An error occurred while accessing one of the '" + paramString + "' certificate objects on the token", localException2);
            }
            if (!paramBoolean1)
                try
                {
                    byte[] arrayOfByte1 = this.protectionMac.doFinal(arrayOfByte);
                    long l = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, Util.toString(arrayOfByte1, "") + "-MAC");
                    byte[] arrayOfByte2 = this.pkcs11.getByteArrayObject(this.sessionHandle, l);
                    if (!Arrays.equals(arrayOfByte2, arrayOfByte1))
                        throw new Exception();
                }
                catch (Exception localException3)
                {
                    throw new UserFatalException("One of the '" + paramString + "' public certificate objects on the token has been tampered");
                }
            try
            {
                localArrayList.add(new X509Certificate(arrayOfByte));
            }
            catch (Exception localException4)
            {
                throw new UserFatalException("One of the '" + paramString + "' certificate objects on the token does not contain a properly formatted X.509 Certificate", localException4);
            }
        }
        return localArrayList;
    }

    X509Certificate readCertificate(boolean paramBoolean1, String paramString1, String paramString2, boolean paramBoolean2, boolean paramBoolean3)
        throws UserFatalException
    {
        byte[] arrayOfByte = null;
        try
        {
            long l1 = 0L;
            if (paramString2 == null)
                l1 = this.pkcs11.getCertificateHandle(this.sessionHandle, paramBoolean1, paramString1);
            else
                l1 = this.pkcs11.getCertificateHandle(this.sessionHandle, paramBoolean1, paramString1, Util.toASCIIBytes(paramString2));
            if (l1 == 0L)
            {
                if (!paramBoolean3)
                    return null;
                throw new UserFatalException("The required entry does not exist as a certificate object in the " + locationName(paramBoolean1) + " memory");
            }
            arrayOfByte = this.pkcs11.getCertificate(this.sessionHandle, l1);
        }
        catch (Exception localException1)
        {
            throw new UserFatalException("An error occurred while accessing the '" + paramString1 + "' certificate object on the token", localException1);
        }
        // With a fixed label the stored MAC bytes are compared; otherwise existence of the
        // hex-labelled MAC object is enough, as the label itself encodes the MAC.
        if (!paramBoolean1)
            try
            {
                byte[] arrayOfByte1 = this.protectionMac.doFinal(arrayOfByte);
                if (paramBoolean2)
                {
                    long l2 = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, paramString1 + "-MAC");
                    byte[] arrayOfByte2 = this.pkcs11.getByteArrayObject(this.sessionHandle, l2);
                    if (!Arrays.equals(arrayOfByte2, arrayOfByte1))
                        throw new Exception();
                }
                else
                {
                    long l3 = this.pkcs11.getByteArrayHandle(this.sessionHandle, true, Util.toString(arrayOfByte1, "") + "-MAC");
                    if (l3 == 0L)
                        throw new Exception();
                }
            }
            catch (Exception localException2)
            {
                throw new UserFatalException("The public certificate object '" + paramString1 + "' on the token has been tampered");
            }
        try
        {
            return new X509Certificate(arrayOfByte);
        }
        catch (Exception localException3)
        {
            throw new UserFatalException("The certificate object '" + paramString1 + "' on the token does not contain a properly formatted X.509 Certificate", localException3);
        }
    }

    Integer readInteger(boolean paramBoolean1, String paramString, boolean paramBoolean2)
        throws UserFatalException
    {
        String str = readString(paramBoolean1, paramString, paramBoolean2);
        if (str == null)
            return null;
        try
        {
            return Integer.valueOf(str);
        }
        catch (Exception localException)
        {
            throw new UserFatalException("The data object '" + paramString + "' on the token does not represent an integer", localException);
        }
    }

    String readString(boolean paramBoolean1, String paramString, boolean paramBoolean2)
        throws UserFatalException
    {
        try
        {
            long l = this.pkcs11.getStringHandle(this.sessionHandle, paramBoolean1, paramString);
            if (l == 0L)
            {
                if (!paramBoolean2)
                    return null;
                throw new UserFatalException("The required entry does not exist as a data object in the " + locationName(paramBoolean1) + " memory");
            }
            return this.pkcs11.getStringObject(this.sessionHandle, l);
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while accessing the '" + paramString + "' value on the token", localException);
        }
    }

    byte[] readByteArray(boolean paramBoolean1, String paramString, boolean paramBoolean2)
        throws UserFatalException
    {
        try
        {
            long l = this.pkcs11.getByteArrayHandle(this.sessionHandle, paramBoolean1, paramString);
            if (l == 0L)
            {
                if (!paramBoolean2)
                    return null;
                throw new UserFatalException("The required entry does not exist as a data object in " + locationName(paramBoolean1) + " memory");
            }
            return this.pkcs11.getByteArrayObject(this.sessionHandle, l);
        }
        catch (Exception localException)
        {
            throw new UserFatalException("An error occurred while accessing the '" + paramString + "' value on the token", localException);
        }
    }

    // Creates the credentials and, unless existing objects are kept, clears the token
    // according to the given deletion mechanism
    static TokenCredentials openCredentials(PKCS11LibraryConnection paramPKCS11LibraryConnection, JNIPKCS11 paramJNIPKCS11, long paramLong1, long paramLong2, long paramLong3, boolean paramBoolean, TokenDeletionMechanism paramTokenDeletionMechanism)
        throws UserFatalException
    {
        TokenCredentials localTokenCredentials = new TokenCredentials();
        // Arguments two and three are passed swapped, so paramLong3 becomes sessionHandle and
        // paramLong2 becomes userSessionHandle.
        localTokenCredentials.initialize(paramPKCS11LibraryConnection, paramJNIPKCS11, paramLong1, paramLong3, paramLong2);
        // When objects are not kept, a null mechanism defaults to deleting only the
        // Entrust-labelled objects; any other unmatched mechanism deletes nothing.
        if (!paramBoolean)
            if ((paramTokenDeletionMechanism == null) || (paramTokenDeletionMechanism.matches(TokenDeletionMechanism.ENTRUST_OBJECTS)))
                localTokenCredentials.deleteEntrustObjects();
            else if (paramTokenDeletionMechanism.matches(TokenDeletionMechanism.ALL_OBJECTS))
                localTokenCredentials.deleteAllObjects();
        return localTokenCredentials;
    }
    /**
     * Returns {user session, read-only session}; the read-only session is opened first and used
     * for token initialisation, PIN setup and the final user login.
     */
    static long[] openSessions(JNIPKCS11 paramJNIPKCS112, long slotId, SecureStringBuffer paramSecureStringBuffer1, SecureStringBuffer paramSecureStringBuffer2, SecureStringBuffer paramSecureStringBuffer3, String paramString)
        throws UserFatalException
    {
        // Flag 256 is tested on the token info; when set, every login, initToken and initPin call
        // passes null PINs instead of the supplied values.
        boolean bool = paramJNIPKCS112.getTokenInfo(slotId).isFlagSet(256L);
        // The token is reinitialised only when both the second buffer and the label string are
        // given; all open sessions on the slot are closed first.
        if ((paramSecureStringBuffer2 != null) && (paramString != null))
        {
            paramJNIPKCS112.closeAllSessions(slotId);
            if (bool)
                paramJNIPKCS112.initToken(slotId, null, paramString);
            else
                paramJNIPKCS112.initToken(slotId, paramSecureStringBuffer2.toString(), paramString);
        }
        long l1 = paramJNIPKCS112.openSession(slotId, true);
        // The second buffer acts as the security-officer PIN; when present, a login as user type 0
        // initialises the user PIN (to the third buffer when given, else to the first), then logs
        // out.
        if (paramSecureStringBuffer2 != null)
        {
            try
            {
                if (bool)
                    paramJNIPKCS112.login(l1, 0, null);
                else
                    paramJNIPKCS112.login(l1, 0, paramSecureStringBuffer2.toString());
            }
            catch (UserAlreadyLoggedInException localUserAlreadyLoggedInException)
            {
            }
            if (paramSecureStringBuffer3 == null)
            {
                if (bool)
                    paramJNIPKCS112.initPin(l1, null);
                else
                    paramJNIPKCS112.initPin(l1, paramSecureStringBuffer1.toString());
            }
            else if (bool)
                paramJNIPKCS112.initPin(l1, null);
            else
                paramJNIPKCS112.initPin(l1, paramSecureStringBuffer3.toString());
            paramJNIPKCS112.logout(l1);
        }
        // The second session is opened before the user login, which is made on the first session;
        // it is the handle returned as the user session.
        long l2 = paramJNIPKCS112.openSession(slotId, false);
        try
        {
            // User type 1 login applies token-wide, so it also authenticates the session opened
            // just above.
            if (bool)
                paramJNIPKCS112.login(l1, 1, null);
            else
                paramJNIPKCS112.login(l1, 1, ((paramSecureStringBuffer2 != null) && (paramSecureStringBuffer3 != null) ? paramSecureStringBuffer3 : paramSecureStringBuffer1).toString());
        }
        catch (UserAlreadyLoggedInException localUserAlreadyLoggedInException)
        {
        }
        // Order matters: initialize receives index 0 as its third long and index 1 as its second,
        // through openCredentials' argument swap.
        return new long[] { l2, l1 };
    }
    
    void setEntries(List paramList1, List paramList2)
    {
        this.entries = paramList1;
        this.backupEntries = paramList2;
    }
    /**
     * Derives a 16-byte CAST128 key from the secret plus SALT and initialises the MAC used to
     * protect public certificates.
     */
    void initProtection(byte[] paramArrayOfByte)
    {
        ByteArray localByteArray = null;
        ExtendedHasher localExtendedHasher = null;
        try
        {
            try
            {
                this.protectionMac = Mac.getInstance("CAST128", "Entrust");
            }
            catch (GeneralSecurityException localGeneralSecurityException)
            {
                throw new SecurityException("The Entrust Provider is not installed!");
            }
            localByteArray = new ByteArray(paramArrayOfByte);
            localByteArray.append(SALT);
            localExtendedHasher = new ExtendedHasher();
            localExtendedHasher.setInput(localByteArray.getArray());
            // Requests 16 bytes, i.e. the 128-bit key size, with the count of 2 given by COUNT.
            byte[] arrayOfByte = localExtendedHasher.getOutput(16, 2);
            this.protectionKey = new SecretKey(arrayOfByte, "CAST128");
            try
            {
                this.protectionMac.init(this.protectionKey);
            }
            catch (Exception localException)
            {
                throw new RuntimeException("Logic Error: Internally generated certificate protection key is invalid: " + localException.getMessage());
            }
        }
        finally
        {
            if (localByteArray != null)
                localByteArray.wipe();
            localByteArray = null;
            if (localExtendedHasher != null)
                localExtendedHasher.wipe();
        }
    }
    void initialize(PKCS11LibraryConnection paramPKCS11LibraryConnection, JNIPKCS11 paramJNIPKCS11, long paramLong1, long paramLong2, long paramLong3)
        throws UserFatalException
    {
        this.connection = paramPKCS11LibraryConnection;
        this.pkcs11 = paramJNIPKCS11;
        this.slotId = paramLong1;
        this.sessionHandle = paramLong2;
        this.userSessionHandle = paramLong3;
        this.mechanismInfos = new HashMap();
        long[] arrayOfLong = null;
        try
        {
            arrayOfLong = paramJNIPKCS11.getMechanismList(paramLong1).getMechanisms();
        }
        catch (Exception localException)
        {
            throw new UserFatalException("Unable to determine which mechansims the token supports", localException);
        }
        // Mechanism details are looked up lazily by checkMechanism
        if (arrayOfLong != null)
        {
            int i = arrayOfLong.length;
            for (int j = 0; j < i; j++)
                this.mechanismInfos.put(new Long(arrayOfLong[j]), null);
        }
    }
    /**
     * Without a user session the handle is 0, so keys built from it get no usable user session.
     */
    void initializeDefault(PKCS11LibraryConnection paramPKCS11LibraryConnection, JNIPKCS11 paramJNIPKCS11, long paramLong1, long paramLong2)
        throws UserFatalException
    {
        initialize(paramPKCS11LibraryConnection, paramJNIPKCS11, paramLong1, paramLong2, 0L);
    }
}
