/*
 * Checks services of the toolkit's provider against JDK computations: an RSA signature with SHA-1,
 * CBC MACs over several block ciphers, OAEP encryption, and IAIK's plain AES name. Each test
 * installs the providers first, and each compares output with what the JDK computes rather than
 * with stored vectors.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class EntrustTest {

	private static final byte[] MESSAGE = "signed by the toolkit".getBytes(StandardCharsets.US_ASCII);

	@Test
	void sha1RsaSignatureVerifiesUnderTheJdk() throws Exception {
		Initializer.getInstance().setProviders(1);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "Entrust");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		// The generator gives IAIK key objects, yet the SunRsaSign verifier below still takes
		// their public half.
		assertTrue(keys.getPrivate() instanceof iaik.security.rsa.RSAPrivateKey);

		Signature signer = Signature.getInstance("SHA-1/RSA", "Entrust");
		signer.initSign(keys.getPrivate());
		signer.update(MESSAGE);
		byte[] sig = signer.sign();

		Signature jdk = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		jdk.initVerify(keys.getPublic());
		jdk.update(MESSAGE);
		assertTrue(jdk.verify(sig));

		// a software key of a digital identity signs only confined, through the same engine
		CertifiedPrivateKey stored = new CertifiedPrivateKey(0, keys.getPrivate().getEncoded(), true, true, null);
		// The same Signature object is initialised again with the wrapped key, and since PKCS#1
		// v1.5 signing is deterministic the signature must match byte for byte.
		signer.initSign(new ConfinedKey(stored));
		signer.update(MESSAGE);
		assertArrayEquals(sig, signer.sign());
	}

	@Test
	void cbcMacsGiveTheWholeLastBlock() throws Exception {
		Initializer.getInstance().setProviders(1);
		// Each row holds an algorithm name and its key length in bytes.
		String[][] macs = { { "CAST5", "16" }, { "CAST128", "16" }, { "DES", "8" }, { "DESede", "24" }, { "IDEA", "16" } };
		for (String[] m : macs) {
			Mac mac = Mac.getInstance(m[0], "Entrust");
			mac.init(new SecretKeySpec(new byte[Integer.parseInt(m[1])], m[0]));
			// Every MAC is 8 bytes, one full 64-bit cipher block, even with the 24-byte DESede
			// key.
			assertEquals(8, mac.doFinal(MESSAGE).length, m[0]);
		}
		// over whole blocks the MAC is the last CBC block: no padding block, no truncation
		byte[] key = new byte[24];
		key[0] = 1;
		byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
		Mac mac = Mac.getInstance("DESede", "Entrust");
		mac.init(new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		// CBC over two zero blocks gives two cipher blocks; the second one, bytes 8 to 16, is the
		// CBC-MAC of that input under the same key and IV.
		byte[] blocks = cbc.doFinal(new byte[16]);
		assertArrayEquals(java.util.Arrays.copyOfRange(blocks, 8, 16), mac.doFinal(new byte[16]));
	}

	@Test
	void oaepNameMeansSha1AndIaikAesIsTheBareBlockFunction() throws Exception {
		Initializer.getInstance().setProviders(1);
		KeyPair keys = KeyPairGenerator.getInstance("RSA", "Entrust").generateKeyPair();
		Cipher oaep = Cipher.getInstance("RSA/OAEP/PKCS1Padding", "Entrust");
		// A default RSAOAEPParameterSpec; the JDK decrypts with SHA-1 and MGF1, so a match shows
		// which hash the default selects.
		oaep.init(Cipher.ENCRYPT_MODE, keys.getPublic(), new RSAOAEPParameterSpec());
		byte[] wrapped = oaep.doFinal(MESSAGE);
		Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "SunJCE");
		jdk.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		assertArrayEquals(MESSAGE, jdk.doFinal(wrapped));

		SecretKeySpec kek = new SecretKeySpec(new byte[16], "AES");
		Cipher aes = Cipher.getInstance("AES", "IAIK");
		aes.init(Cipher.ENCRYPT_MODE, kek);
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
		ecb.init(Cipher.ENCRYPT_MODE, kek);
		// Unpadded ECB over one block is the bare block function, so IAIK's "AES" must give the
		// same 16 bytes.
		assertArrayEquals(ecb.doFinal(new byte[16]), aes.doFinal(new byte[16]));
	}
}
