/*
 * Drives keys held on a SoftHsm PKCS#11 token through the toolkit's provider and checks each
 * result with JDK software. An RSA pair generated on the token serves raw signing through Cipher
 * encrypt mode, PKCS#1 decryption and key wrapping. A DSA key generated in software and stored on
 * the token under a token 3DES key serves SHA-1/DSA signing. A single library connection carries
 * the session and every handle, and it is closed in finally.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.credentials.TokenDSAPrivateKey;
import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.SoftHsm;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import org.junit.jupiter.api.Test;

class TokenCryptoTest {

	@Test
	void signsDecryptsAndWrapsWithTokenKeys() throws Exception {
		PKCS11LibraryConnection conn = new PKCS11LibraryConnection(SoftHsm.module());
		try {
			JNIPKCS11 p11 = conn.getJNIPKCS11();
			long s = SoftHsm.userSession(p11, "crypto");
			long slot = p11.getSessionInfo(s).getSlotID();
			byte[] data = "data signed on the token".getBytes();

			// Returns the public and private object handles at index 0 and 1; the exponent bytes
			// 1, 0, 1 are 65537.
			long[] rsa = p11.generateRSAKeyPair(s, "rsa", true, true, 1024, new byte[] { 1, 0, 1 });
			// The public key is rebuilt in software from the token's unsigned modulus and
			// exponent, hence signum 1.
			PublicKey rsaPublic = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, p11.getRSAPublicKeyModulus(s, rsa[0])), new BigInteger(1, p11.getRSAPublicKeyPublicExp(s, rsa[0]))));
			TokenRSAPrivateKey rsaKey = new TokenRSAPrivateKey(conn, s, rsa[1], slot);
			Cipher cipher = Cipher.getInstance("RSA", "Entrust"); // RSAPKCS11 serves the token key
			cipher.init(Cipher.ENCRYPT_MODE, rsaKey);
			Signature rsaVerifier = Signature.getInstance("NONEwithRSA", "SunJCE");
			rsaVerifier.initVerify(rsaPublic);
			rsaVerifier.update(data);
			// Encrypting with the private key gives a PKCS#1 type 1 block over the raw data, which
			// NONEwithRSA verifies without applying a digest.
			assertTrue(rsaVerifier.verify(cipher.doFinal(data)));
			Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			jdk.init(Cipher.ENCRYPT_MODE, rsaPublic);
			byte[] encrypted = jdk.doFinal(data);
			cipher.init(Cipher.DECRYPT_MODE, rsaKey);
			assertArrayEquals(data, cipher.doFinal(encrypted));
			SecretKey desKey = KeyGenerator.getInstance("DESede", "SunJCE").generateKey();
			cipher.init(Cipher.WRAP_MODE, rsaKey);
			// Wrapping with the private key and unwrapping with the public key must recover the
			// same 3DES key bytes.
			byte[] wrapped = cipher.wrap(desKey);
			jdk.init(Cipher.UNWRAP_MODE, rsaPublic);
			assertArrayEquals(desKey.getEncoded(), jdk.unwrap(wrapped, "DESede", Cipher.SECRET_KEY).getEncoded());

			KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA", "SUN");
			gen.initialize(1024);
			KeyPair dsa = gen.generateKeyPair();
			long des = p11.create3DESKey(s);
			// Passes the 3DES handle together with what get3DESKeySecure returns for it, and
			// yields the private object handle that TokenDSAPrivateKey wraps.
			TokenDSAPrivateKey dsaKey = new TokenDSAPrivateKey(conn, s, p11.setDSAPrivateKeySecure(s, des,
				p11.get3DESKeySecure(s, des), "dsa", "d".getBytes(), false, true, dsa.getPrivate().getEncoded()), slot);
			Signature signer = Signature.getInstance("SHA-1/DSA", "Entrust"); // EntrustDSAPKCS11 serves the token key
			signer.initSign(dsaKey);
			signer.update(data);
			byte[] signature = signer.sign();
			Signature dsaVerifier = Signature.getInstance("SHA1withDSA", "SUN");
			dsaVerifier.initVerify(dsa.getPublic());
			dsaVerifier.update(data);
			assertTrue(dsaVerifier.verify(signature));
			Signature direct = new EntrustDSAPKCS11(); // a verify-init after a sign-init verifies in software
			direct.initSign(dsaKey);
			direct.update("abandoned".getBytes()); // data of an abandoned operation does not reach the next one
			direct.initVerify(dsa.getPublic());
			direct.update(data);
			// The check passes only if the abandoned update was dropped; the extra bytes would
			// otherwise change the hash.
			assertTrue(direct.verify(signature));
		} finally {
			conn.closeConnection();
		}
	}
}
