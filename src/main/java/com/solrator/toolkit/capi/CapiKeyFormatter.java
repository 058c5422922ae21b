package com.solrator.toolkit.capi;

import com.solrator.toolkit.util.ByteArray;

import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * Reformats key BLOBs so that they can be imported into CAPI.
 */
public class CapiKeyFormatter 
{
	/**
	 * Use this format when importing a RSA key
	 * that will be used for data encryptions and decryption. 
	 */
	public static final int FORMAT_RSA_DECRYPTION = 0;
	public static final int FORMAT_RSA_SIGNING = 1;
	public static final int FORMAT_DSA = 2;
	
	/**
	 * Appends i little-endian. If longer than size, high zero bytes are dropped, such as the sign
	 * byte toByteArray adds when the top bit is set; if shorter, zero bytes pad the high end up to
	 * size. A size of 0 only strips. Returns the number of bytes appended.
	 */
	private static int appendComponent(ByteArray ba, BigInteger i, int size) 
	{
		byte[] a = i.toByteArray();
		for (int i2 = 0; i2 < a.length/2; i2++) {
			byte tmp = a[i2];
			a[i2] = a[a.length - i2 - 1];
			a[a.length - i2 - 1] = tmp;
		}
		if (a.length > size) {
			int leadingZeros = 0;
			for (int i2 = a.length - 1; i2 >= 0; i2--) {
				if (a[i2] == 0) 
					leadingZeros++;
				else
					break;
			}
			byte[] a2 = new byte[a.length - leadingZeros];
			System.arraycopy(a, 0, a2, 0, a2.length);
			a = a2;
		} else if (a.length < size) {
			byte[] a2 = new byte[size];
			System.arraycopy(a, 0, a2, 0, a.length);
			a = a2;
		}
		ba.append(a);
		return a.length;
	}

	/**
	 * Reformats a key so that it can be imported into CAPI.
	 * @param key the encoded private key to reformat.
	 * @param format specify how the key is to be used using the FORMAT_XXXX 
	 *  constants defined in this class.
	 * @return the key blob formatted so it that can be imported into CAPI.
	 * @throws InvalidKeyException raised if the key is not in a recognized
	 *   format.
	 */
	public static byte[] formatKey(byte[] key, int format) 
		throws InvalidKeyException 
	{
		if (format == FORMAT_RSA_DECRYPTION || format == FORMAT_RSA_SIGNING) {
			//decode key and write to CAPI blob
			RSAPrivateKey rsaPrivateKey = new RSAPrivateKey(key);
			ByteArray ba = new ByteArray();
			// The modulus length sets the layout: for 128 bytes, the five CRT values take 64 bytes
			// each and the private exponent 128.
			int size = appendComponent (ba, rsaPrivateKey.getModulus(), 0);
			appendComponent (ba, rsaPrivateKey.getPrimeP(), size/2);
			appendComponent (ba, rsaPrivateKey.getPrimeQ(), size/2);
			appendComponent (ba, rsaPrivateKey.getPrimeExponentP(), size/2);
			appendComponent (ba, rsaPrivateKey.getPrimeExponentQ(), size/2);
			appendComponent (ba, rsaPrivateKey.getCrtCoefficient(), size/2);
			appendComponent (ba, rsaPrivateKey.getPrivateExponent(), size);
			return JniCapi.createRsaKeyBlob(ba.getArray(), 
				rsaPrivateKey.getPublicExponent().intValue(), size, 
				(format == FORMAT_RSA_DECRYPTION));
		} else if (format == FORMAT_DSA) {
			//decode key and write to CAPI blob
			DSAPrivateKey dsaPrivateKey = new DSAPrivateKey(key);
			ByteArray ba = new ByteArray();
			// Only p's length is passed on, so g is padded to it and q and x to their 20 bytes.
			int size = appendComponent (ba, dsaPrivateKey.getParams().getP(), 0);
			appendComponent (ba, dsaPrivateKey.getParams().getQ(), 20);
			appendComponent (ba, dsaPrivateKey.getParams().getG(), size);
			appendComponent (ba, dsaPrivateKey.getX(), 20);
			return JniCapi.createDsaKeyBlob(ba.getArray(), size);
		} else {
			throw new InvalidKeyException("Unknown key format: " + format);
		}
	}

	private CapiKeyFormatter() 
	{
	}
}
