/*
 * Checks that Ssl3ShaMd5Capi, hashing through a CryptoAPI provider context, yields the same 36
 * bytes as the JDK's MD5 digest followed by its SHA-1 digest. It does this on two rounds over one
 * hash handle.
 */
package com.solrator.toolkit.security.crypto.digest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.solrator.toolkit.capi.CapiConstants;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.ProviderType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/** The SSL3 digest (MD5 then SHA-1) made by the CryptoAPI stand-in, twice to cross its reset. */
class Ssl3ShaMd5CapiTest {
	@Test
	void digests() throws Exception {
		byte[] data = "ssl3 handshake".getBytes(StandardCharsets.US_ASCII);
		// 36 bytes: MD5's 16 at offset 0, then SHA-1's 20 at offset 16.
		byte[] expected = new byte[36];
		System.arraycopy(MessageDigest.getInstance("MD5").digest(data), 0, expected, 0, 16);
		System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, expected, 16, 20);
		// CRYPT_VERIFYCONTEXT opens a context with no key container, which is enough for hashing.
		CryptProvider provider = CryptProvider.getInstance(null, null, ProviderType.PROV_RSA_FULL, CapiConstants.CRYPT_VERIFYCONTEXT);
		Ssl3ShaMd5Capi digest = new Ssl3ShaMd5Capi();
		digest.createCapiHash(provider);
		// The second round passes only if digest() leaves the hash ready for new data instead of
		// carrying the first update forward.
		for (int i = 0; i < 2; i++) {
			digest.update(data);
			assertArrayEquals(expected, digest.digest());
		}
		digest.closeHash();
		provider.close();
	}
}
