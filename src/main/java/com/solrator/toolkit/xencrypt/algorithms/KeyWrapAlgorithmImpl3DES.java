/*
 * Wraps and unwraps Triple DES keys under a Triple DES key encryption key, using the IAIK
 * provider's 3DESWrap3DES cipher. The key encryption key is supplied by setSecretKey. initEncrypt
 * or initDecrypt then puts the shared cipher in wrap or unwrap mode, and only after that will
 * encrypt or decrypt work. The public and private key setters do nothing.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.util.URI;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class KeyWrapAlgorithmImpl3DES
    implements KeyWrapAlgorithm
{

    private String uri;

    private int keySize;

    private SecretKey secretKey;

    private Cipher cipher;

    private static final String WRAP_ALGORITHM_NAME = "3DESWrap3DES";

    public void setPublicKey(PublicKey pubKey)
        throws EncryptionAlgorithmException
    {
    }

    public void setPrivateKey(PrivateKey priKey)
        throws EncryptionAlgorithmException
    {
    }

    public String getIVparameters()
        throws EncryptionAlgorithmException
    {
        return null;
    }

    public byte[] decrypt(byte bytesToBeUnwrapped[])
        throws EncryptionAlgorithmException
    {
        if(bytesToBeUnwrapped == null)
        {
            Object args[] = {
                "bytesToBeUnwrapped"
            };
            throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", args);
        }
        try
        {
            // Key type 3 is Cipher.SECRET_KEY; the unwrapped key is returned as its raw encoded
            // bytes.
            Key k = cipher.unwrap(bytesToBeUnwrapped, "DESede", 3);
            return k.getEncoded();
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.11", cause);
        }
    }

    public byte[] encrypt(byte bytesToBeWrapped[])
        throws EncryptionAlgorithmException
    {
        if(bytesToBeWrapped == null)
        {
            Object args[] = {
                "bytesToBeWrapped"
            };
            throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", args);
        }
        Key k;
        try
        {
            // DESedeKeySpec needs at least 24 bytes and uses the first 24. A shorter input, like a
            // failing key factory, is reported as 10.
            DESedeKeySpec spec = new DESedeKeySpec(bytesToBeWrapped);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede", "IAIK");
            k = factory.generateSecret(spec);
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.10", cause);
        }
        try
        {
            return cipher.wrap(k);
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.10", cause);
        }
    }

    public void initDecrypt(byte iv[], byte aad[])
        throws EncryptionAlgorithmException
    {
        // iv and aad are ignored. The missing-key exception is thrown inside the try, so it
        // reaches the caller as 07 rather than 15.
        try
        {
            if(secretKey == null)
                throw new EncryptionAlgorithmException("KeyWrapAlgorithm.15");
            cipher.init(4, secretKey);
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.07");
        }
    }

    public void initEncrypt()
        throws EncryptionAlgorithmException
    {
        try
        {
            if(secretKey == null)
                throw new EncryptionAlgorithmException("KeyWrapAlgorithm.15");
            // Mode 3 is Cipher.WRAP_MODE. As in initDecrypt, a missing key surfaces as 06.
            cipher.init(3, secretKey);
            byte encoded[] = secretKey.getEncoded();
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.06");
        }
    }

    /**
     * No check is made here; a null key is only caught when an init method runs.
     */
    public void setSecretKey(SecretKey sk)
        throws EncryptionAlgorithmException
    {
        secretKey = sk;
    }

    public byte[] getEncoded()
    {
        return secretKey.getEncoded();
    }

    public void setURI(URI uri)
    {
        // The first URI wins, and it is stored without any check.
        if(this.uri == null)
            this.uri = uri.toString();
    }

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

    KeyWrapAlgorithmImpl3DES()
        throws EncryptionAlgorithmException
    {
        uri = null;
        keySize = 256;
        secretKey = null;
        try
        {
            // The cipher is obtained at construction, so an unavailable provider or algorithm
            // makes the constructor fail with 09.
            cipher = Cipher.getInstance("3DESWrap3DES", "IAIK");
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.09", cause);
        }
    }
}
