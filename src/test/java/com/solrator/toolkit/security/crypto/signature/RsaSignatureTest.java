/*
 * Signs with the toolkit's Md5RsaSignature and RawSslRsaSignature using a SunRsaSign key pair.
 * Each result is checked with the toolkit's own verify, with the JDK, and against altered data.
 */
package com.solrator.toolkit.security.crypto.signature;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;

class RsaSignatureTest {

	private static final byte[] MESSAGE = "pay 100 to Bob".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] CHANGED = "pay 900 to Bob".getBytes(StandardCharsets.US_ASCII);

	private static KeyPair jdkKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static byte[] sign(Signature signature, KeyPair keys, byte[] data) throws Exception {
		signature.initSign(keys.getPrivate());
		signature.update(data);
		return signature.sign();
	}

	private static boolean verify(Signature signature, KeyPair keys, byte[] data, byte[] sig) throws Exception {
		signature.initVerify(keys.getPublic());
		signature.update(data);
		return signature.verify(sig);
	}

	@Test
	void pkcs1SignaturesSignWithJdkKeysAndVerify() throws Exception {
		KeyPair keys = jdkKeys();

		byte[] md5 = sign(new Md5RsaSignature(), keys, MESSAGE);
		assertTrue(verify(new Md5RsaSignature(), keys, MESSAGE, md5));
		assertTrue(verify(Signature.getInstance("MD5withRSA", "SunRsaSign"), keys, MESSAGE, md5));
		// Verifying over CHANGED must fail, which shows that verify does more than accept any
		// well-formed signature.
		assertFalse(verify(new Md5RsaSignature(), keys, CHANGED, md5));

		// the raw SSL form signs the 36 data bytes themselves, with no DigestInfo around them
		byte[] sslDigest = new byte[36];
		for (int i = 0; i < sslDigest.length; i++)
			sslDigest[i] = (byte) (i * 7);
		byte[] raw = sign(new RawSslRsaSignature(), keys, sslDigest);
		assertTrue(verify(new RawSslRsaSignature(), keys, sslDigest, raw));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPublic());
		// PKCS#1 decryption with the public key undoes the private-key operation, so the recovered
		// block must equal the 36 input bytes exactly.
		assertArrayEquals(sslDigest, rsa.doFinal(raw));
		// Flipping the low bit of the last byte must make verification fail.
		sslDigest[35] ^= 1;
		assertFalse(verify(new RawSslRsaSignature(), keys, sslDigest, raw));
	}
}
