package com.solrator.toolkit.roaming.speke;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

class SPEKEKeyAgreementTest {

	/** The shared parameter: the password's SHA-1 as the seed S over the default prime. */
	private static SPEKEParameterSpec fromPassword(String password) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8));
		return new SPEKEParameterSpec(new BigInteger(1, hash));
	}

	private static KeyPair keyPair(SPEKEParameterSpec params) {
		SPEKEKeyPairGenerator generator = new SPEKEKeyPairGenerator();
		generator.initialize(params);
		return generator.generateKeyPair();
	}

	/** The secret one side derives from its own pair and the other side's public value Q. */
	private static byte[] secret(KeyPair own, SPEKEParameterSpec params, KeyPair other) throws Exception {
		SPEKEKeyAgreement agreement = new SPEKEKeyAgreement();
		agreement.engineInit(own.getPrivate(), params, null);
		assertNull(agreement.engineDoPhase(new SPEKEPublicKey(((SPEKEPublicKey) other.getPublic()).getQ(), params), true));
		return agreement.engineGenerateSecret();
	}

	@Test
	void samePasswordAgreesOnTheSecretOtherPasswordDoesNot() throws Exception {
		SPEKEParameterSpec alice = fromPassword("correct horse");
		SPEKEParameterSpec bob = fromPassword("correct horse");
		SPEKEParameterSpec mallory = fromPassword("battery staple");
		KeyPair a = keyPair(alice);
		KeyPair b = keyPair(bob);
		KeyPair m = keyPair(mallory);

		byte[] aliceSecret = secret(a, alice, b);
		assertEquals(128, aliceSecret.length);
		assertArrayEquals(aliceSecret, secret(b, bob, a));

		assertFalse(MessageDigest.isEqual(secret(a, alice, m), secret(m, mallory, a)));
	}
}
