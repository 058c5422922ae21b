/*
 * Implements AES key wrap for XML Encryption by hand on top of a plain AES cipher from the IAIK
 * provider. The data is split into 8-byte blocks, and six rounds run over them while an 8-byte
 * integrity register is carried along. Unwrap runs the rounds backwards and checks that the
 * register ends at the default initial value. A one-block input instead takes a single AES call.
 * setSecretKey and then initEncrypt or initDecrypt must precede encrypt or decrypt, since all of
 * them share one cipher object. setURI only records the key size and the canonical URI.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.util.URI;
import iaik.utils.CryptoUtils;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class KeyWrapAlgorithmImplAES
    implements KeyWrapAlgorithm
{

    /**
     * Working copy of the data blocks. Slot 0 is left unused so that block i starts at offset i*8;
     * it is overwritten on every call.
     */
    private byte blocks[];

    // integrity check register of the key wrap rounds
    private byte checkRegister[];

    /**
     * The register's starting value on wrap, and the value it must match after unwrap.
     */
    private static final byte DEFAULT_IV[] = {
        -90, -90, -90, -90, -90, -90, -90, -90
    };

    private String uri;

    private int keySize;

    private SecretKey secretKey;

    private Cipher cipher;

    private static final String ALGORITHM_NAME = "AES";

    public void setPublicKey(PublicKey pubKey)
        throws EncryptionAlgorithmException
    {
    }

    public void setPrivateKey(PrivateKey priKey)
        throws EncryptionAlgorithmException
    {
    }

    public void setSecretKey(SecretKey sk)
        throws EncryptionAlgorithmException
    {
        secretKey = sk;
    }

    private byte[] concatBytes(byte a[], byte b[])
    {
        byte c[] = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Places t as a single byte in the last position of an otherwise zero block and XORs it in,
     * e.g. t = 3 flips only the low bits of the last byte by 03.
     */
    private byte[] xorWithCounter(int t, byte b[])
    {
        byte counterB[] = new byte[8];
        counterB[7] = (byte)t;
        byte xorCounterB[] = new byte[8];
        CryptoUtils.xorBlock(b, counterB, xorCounterB);
        return xorCounterB;
    }

    /**
     * length*8 % 64 == 0 holds exactly when the length is a multiple of 8 bytes; a null array is
     * rejected.
     */
    private boolean isValidLength(byte bytes[])
    {
        if(bytes == null)
            return false;
        if(bytes.length * 8 % 64 != 0)
            return false;
        else
            return true;
    }

    private byte[] lastBlock(byte bytes[])
    {
        byte lastBlock[] = new byte[8];
        System.arraycopy(bytes, bytes.length - 8, lastBlock, 0, 8);
        return lastBlock;
    }

    private byte[] firstBlock(byte bytes[])
    {
        byte firstBlock[] = new byte[8];
        System.arraycopy(bytes, 0, firstBlock, 0, 8);
        return firstBlock;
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
        // Every failure inside, including the integrity and length errors, is rewrapped by the
        // final catch as 02 with the inner exception as its cause.
        try
        {
            if(!isValidLength(bytesToBeUnwrapped))
                throw new EncryptionAlgorithmException("KeyWrapAlgorithm.05");
            byte C[] = bytesToBeUnwrapped;
            // The first 8 bytes are the register, so a 24-byte input gives n = 2 key blocks.
            int n = (C.length / 8) - 1;
            byte toBeDecrypted[] = null;
            // A 16-byte input was wrapped with a single AES call, so one decryption recovers the
            // register and the key block together.
            if(n == 1)
            {
                byte decryptedStuff[] = null;
                try
                {
                    decryptedStuff = cipher.doFinal(C);
                }
                catch(Exception cause)
                {
                    throw new EncryptionAlgorithmException("EncryptionAlgorithm.20", cause);
                }
                byte keyPlainText[] = lastBlock(decryptedStuff);
                byte IV[] = firstBlock(decryptedStuff);
                for(int i = 0; i < IV.length; i++)
                    if(IV[i] != DEFAULT_IV[i])
                        throw new EncryptionAlgorithmException("KeyWrapAlgorithm.02");

                return keyPlainText;
            }
            checkRegister = new byte[8];
            System.arraycopy(C, 0, checkRegister, 0, 8);
            blocks = new byte[C.length];
            System.arraycopy(C, 8, blocks, 8, C.length - 8);
            // Runs the rounds in reverse, with j from 5 to 0 and i from n to 1, so t = i + j*n
            // falls from 6n to 1. For n = 2 the first step uses t = 12.
            for(int j = 5; j >= 0; j--)
            {
                for(int i = n; i >= 1; i--)
                {
                    // The counter is removed before decrypting, which mirrors encrypt, where it is
                    // XORed in after encrypting.
                    byte x7a[] = xorWithCounter(i + j * n, checkRegister);
                    byte bi[] = new byte[8];
                    System.arraycopy(blocks, i * 8, bi, 0, 8);
                    byte x7bi[] = concatBytes(x7a, bi);
                    byte decryptedStuff[] = null;
                    try
                    {
                        decryptedStuff = cipher.doFinal(x7bi);
                    }
                    catch(Exception cause)
                    {
                        throw new EncryptionAlgorithmException("EncryptionAlgorithm.20", cause);
                    }
                    checkRegister = firstBlock(decryptedStuff);
                    System.arraycopy(lastBlock(decryptedStuff), 0, blocks, i * 8, 8);
                }

            }

            // The result is blocks 1 to n. The register check that follows rejects a wrong key or
            // altered data.
            toBeDecrypted = new byte[n * 8];
            System.arraycopy(blocks, 8, toBeDecrypted, 0, toBeDecrypted.length);
            for(int i = 0; i < checkRegister.length; i++)
                if(checkRegister[i] != DEFAULT_IV[i])
                    throw new EncryptionAlgorithmException("KeyWrapAlgorithm.02");

            return toBeDecrypted;
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.02", cause);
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
        try
        {
            if(!isValidLength(bytesToBeWrapped))
                throw new EncryptionAlgorithmException("KeyWrapAlgorithm.05");
            byte toBeEncrypted[] = null;
            byte P[] = bytesToBeWrapped;
            int n = P.length / 8;
            // A single 8-byte block is encrypted once as initial value followed by data, with no
            // rounds.
            if(n == 1)
            {
                toBeEncrypted = concatBytes(DEFAULT_IV, P);
                byte outputStuff[] = null;
                try
                {
                    outputStuff = cipher.doFinal(toBeEncrypted);
                }
                catch(Exception exception)
                {
                    throw new EncryptionAlgorithmException("EncryptionAlgorithm.21", exception);
                }
                byte junk[] = new byte[16];
                // Returns 16 bytes built from the first and last 8 bytes of the cipher output.
                return concatBytes(firstBlock(outputStuff), lastBlock(outputStuff));
            }
            checkRegister = new byte[DEFAULT_IV.length];
            System.arraycopy(DEFAULT_IV, 0, checkRegister, 0, DEFAULT_IV.length);
            // One block larger than the data so that block i sits at offset i*8, with slot 0
            // unused.
            blocks = new byte[(n + 1) * 8];
            System.arraycopy(P, 0, blocks, 8, P.length);
            try
            {
                // Six passes over n blocks make 6n AES calls. For a 16-byte key, n = 2 gives 12
                // calls with t running from 1 to 12.
                for(int j = 0; j <= 5; j++)
                {
                    for(int i = 1; i <= n; i++)
                    {
                        int t = i + j * n;
                        byte bi[] = new byte[8];
                        System.arraycopy(blocks, i * 8, bi, 0, 8);
                        byte aORbi[] = concatBytes(checkRegister, bi);
                        byte outputStuff[] = null;
                        try
                        {
                            outputStuff = cipher.doFinal(aORbi);
                        }
                        catch(Exception exception)
                        {
                            throw new EncryptionAlgorithmException("EncryptionAlgorithm.21", exception);
                        }
                        // The register takes the top half of the output XORed with t, and the
                        // block takes the bottom half.
                        checkRegister = xorWithCounter(t, firstBlock(outputStuff));
                        System.arraycopy(lastBlock(outputStuff), 0, blocks, i * 8, 8);
                    }

                }

            }
            catch(Exception cause)
            {
                throw new EncryptionAlgorithmException("KeyWrapAlgorithm.03", cause);
            }
            // Output is the final register followed by the n updated blocks, so it is 8 bytes
            // longer than the input.
            byte c[] = new byte[(n + 1) * 8];
            System.arraycopy(checkRegister, 0, c, 0, 8);
            System.arraycopy(blocks, 8, c, 8, n * 8);
            return c;
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.01", cause);
        }
    }

    /**
     * iv and aad are ignored. Mode 2 is Cipher.DECRYPT_MODE, and a missing key surfaces as 03
     * through the catch.
     */
    public void initDecrypt(byte iv[], byte aad[])
        throws EncryptionAlgorithmException
    {
        try
        {
            if(secretKey == null)
                throw new EncryptionAlgorithmException("KeyWrapAlgorithm.15");
            cipher.init(2, secretKey);
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.03", cause);
        }
    }

    public void initEncrypt()
        throws EncryptionAlgorithmException
    {
        try
        {
            if(secretKey == null)
                throw new EncryptionAlgorithmException("KeyWrapAlgorithm.15");
            cipher.init(1, secretKey);
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.03", cause);
        }
    }

    public String getIVparameters()
        throws EncryptionAlgorithmException
    {
        return null;
    }

    public byte[] getEncoded()
    {
        // Requires setSecretKey to have been called with a key.
        return secretKey.getEncoded();
    }

    public void setURI(URI uri)
    {
        // The first URI wins. The 128 and 192 identifiers are matched ignoring case, anything else
        // is treated as 256, and the stored URI is replaced by its canonical form.
        if(this.uri != null)
            return;
        this.uri = uri.toString();
        if(this.uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#kw-aes128"))
        {
            keySize = 128;
            this.uri = "http://www.w3.org/2001/04/xmlenc#kw-aes128";
        } else
        if(this.uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#kw-aes192"))
        {
            keySize = 192;
            this.uri = "http://www.w3.org/2001/04/xmlenc#kw-aes192";
        } else
        {
            keySize = 256;
            this.uri = "http://www.w3.org/2001/04/xmlenc#kw-aes256";
        }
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

    KeyWrapAlgorithmImplAES()
        throws EncryptionAlgorithmException
    {
        uri = null;
        keySize = 256;
        secretKey = null;
        try
        {
            // The cipher is obtained at construction, so an unavailable provider makes the
            // constructor fail with 08.
            cipher = Cipher.getInstance("AES", "IAIK");
        }
        catch(Exception cause)
        {
            throw new EncryptionAlgorithmException("KeyWrapAlgorithm.08", cause);
        }
    }
}
