/*
 * Provides RSA key transport for XML Encryption, choosing PKCS#1 v1.5 or OAEP padding from the
 * algorithm URI given to setURI. setURI must come first: it sets the scheme code and builds the
 * cipher that encrypt and decrypt then initialise on every call with the stored public or private
 * key. The two key setters only check the key type and store the key. The init methods are no-ops,
 * and no IV or encoded key is exposed.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.security.provider.ConfinedKey;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.util.URI;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class EncryptionAlgorithmImplRSA
    implements EncryptionAlgorithm
{

    /**
     * Holds the key set through setPublicKey; encrypt refuses to run while it is null.
     */
    private RSAPublicKey publicKey;

    /**
     * Typed as PrivateKey rather than RSAPrivateKey because setPrivateKey also accepts ConfinedKey
     * instances whose algorithm name is RSA.
     */
    private PrivateKey privateKey;

    private String uri;

    /**
     * Scheme code: 0 until setURI runs, 1 for PKCS#1 v1.5, 2 for OAEP; encrypt and decrypt branch
     * on it.
     */
    private int algorithmType;

    private static final int OAEP_MODE = 2;

    private static final int PKCS1_MODE = 1;

    private static final int NONE_MODE = 0;

    private static final String OAEP_TRANSFORMATION = "RSA/OAEP/PKCS1Padding";

    private static final String PKCS1_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Created once by setURI, then re-initialised inside each encrypt or decrypt call, so mode and
     * key are set fresh per call.
     */
    private Cipher cipher;

    public void setPublicKey(PublicKey key)
        throws EncryptionAlgorithmException
    {
        if(key == null)
        {
            Object args[] = {
                "encryptionKey"
            };
            throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", args);
        }
        // Only the key type is checked here; the key size is not.
        if(!(key instanceof RSAPublicKey))
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.18");
        publicKey = (RSAPublicKey)key;
    }

    public void setPrivateKey(PrivateKey key)
        throws EncryptionAlgorithmException
    {
        if(key == null)
        {
            Object args[] = {
                "decryptionKey"
            };
            throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", args);
        }
        // A ConfinedKey passes the type test even when it is not an RSAPrivateKey, so its
        // algorithm name is checked below instead.
        boolean confinedKey = key instanceof ConfinedKey;
        if(!confinedKey && !(key instanceof RSAPrivateKey))
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.09");
        // A confined DSA key gets its own error code (10), and any other non-RSA confined key gets
        // 11.
        if(confinedKey)
            if(key.getAlgorithm().equals("DSA"))
                throw new EncryptionAlgorithmException("EncryptionAlgorithm.10");
            else
            if(!key.getAlgorithm().equals("RSA"))
                throw new EncryptionAlgorithmException("EncryptionAlgorithm.11");
        privateKey = key;
    }

    public byte[] encrypt(byte bytes[])
        throws EncryptionAlgorithmException
    {
        byte retBytes[];
        // The scheme is checked before the key, so a call with neither a URI nor a public key
        // reports 03.
        if(algorithmType == 0)
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.03");
        if(publicKey == null)
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.04");
        if(algorithmType == 1)
        {
            try
            {
                // Mode 1 is Cipher.ENCRYPT_MODE.
                cipher.init(1, publicKey);
                retBytes = cipher.doFinal(bytes);
            }
            catch(Exception cause)
            {
                throw new EncryptionAlgorithmException("EncryptionAlgorithm.05");
            }
        } else
        if(algorithmType == 2)
            try
            {
                // OAEP parameters are built with the spec's defaults on every call. A failure here
                // throws 06, but the outer catch rewraps it, so callers only ever see 07 from this
                // branch.
                RSAOAEPParameterSpec rsaSpec = null;
                try
                {
                    rsaSpec = new RSAOAEPParameterSpec();
                }
                catch(Exception cause)
                {
                    throw new EncryptionAlgorithmException("EncryptionAlgorithm.06");
                }
                cipher.init(1, publicKey, rsaSpec);
                retBytes = cipher.doFinal(bytes);
            }
            catch(Exception cause)
            {
                throw new EncryptionAlgorithmException("EncryptionAlgorithm.07");
            }
        else
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.08");
        return retBytes;
    }

    public byte[] decrypt(byte bytes[])
        throws EncryptionAlgorithmException
    {
        if(bytes == null)
        {
            Object args[] = {
                "toBeDecrypted"
            };
            throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", args);
        }
        // Unlike encrypt, the key is checked before the scheme.
        if(privateKey == null)
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.01");
        if(algorithmType == 1)
            try
            {
                // Mode 2 is Cipher.DECRYPT_MODE; the provider failure is kept as the cause.
                cipher.init(2, privateKey);
                return cipher.doFinal(bytes);
            }
            catch(Exception cause)
            {
                throw new EncryptionAlgorithmException("EncryptionAlgorithm.02", cause);
            }
        // Any other code, including 0 when setURI was never called, ends in 08.
        if(algorithmType == 2)
        {
            try
            {
                RSAOAEPParameterSpec rsaSpec = null;
                try
                {
                    rsaSpec = new RSAOAEPParameterSpec();
                }
                catch(Exception cause)
                {
                    // The outer catch turns this 02 into 07, as in encrypt.
                    throw new EncryptionAlgorithmException("EncryptionAlgorithm.02");
                }
                cipher.init(2, privateKey, rsaSpec);
                return cipher.doFinal(bytes);
            }
            catch(Exception cause)
            {
                throw new EncryptionAlgorithmException("EncryptionAlgorithm.07");
            }
        } else
        {
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.08");
        }
    }

    /**
     * Empty because encrypt and decrypt initialise the cipher themselves with the current key.
     */
    public void initEncrypt()
    {
    }

    public void initDecrypt(byte bytes[], byte aad[])
    {
    }

    /**
     * RSA key transport uses no IV, so there is nothing to report.
     */
    public String getIVparameters()
    {
        return null;
    }

    public void setURI(URI newuri)
        throws EncryptionAlgorithmException
    {
        // The first URI wins, and later calls return before the cipher is touched.
        if(uri != null)
            return;
        uri = newuri.toString();
        // URIs are matched ignoring case against the XML Encryption RSA v1.5 and RSA-OAEP
        // identifiers.
        if(uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa-1_5"))
            algorithmType = 1;
        else
        if(uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"))
            algorithmType = 2;
        else
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.08");
        try
        {
            // Any code other than 1 selects the OAEP transformation. A missing provider or
            // algorithm gives 14, and unsupported padding gives 15.
            cipher = Cipher.getInstance(algorithmType != 1 ? "RSA/OAEP/PKCS1Padding" : "RSA/ECB/PKCS1Padding", "Entrust");
        }
        catch(NoSuchProviderException cause)
        {
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.14");
        }
        catch(NoSuchAlgorithmException cause)
        {
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.14");
        }
        catch(NoSuchPaddingException cause)
        {
            throw new EncryptionAlgorithmException("EncryptionAlgorithm.15");
        }
    }

    /**
     * The URI object is rebuilt from the stored string on each call, and a parse failure becomes
     * an unchecked XMLERuntimeException.
     */
    public URI getURI()
    {
        try
        {
            return new URI(uri);
        }
        catch(Exception cause)
        {
            throw new XMLERuntimeException("XMLERuntime.03");
        }
    }

    public byte[] getEncoded()
    {
        return null;
    }

    /**
     * Package-private, so only code in this package can create instances, and the cipher stays
     * null until setURI runs.
     */
    EncryptionAlgorithmImplRSA()
        throws EncryptionAlgorithmException
    {
        uri = null;
        algorithmType = 0;
    }
}
