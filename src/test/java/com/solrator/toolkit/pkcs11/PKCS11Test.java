/*
 * Tests the JNI PKCS#11 wrapper against SoftHSM. One test queries slot, token, mechanism and
 * session information. One initialises a token and changes PINs. One generates, imports, finds and
 * destroys keys. Each test opens its own library connection and closes it, in a finally block or
 * explicitly, and the helper gives every test a fresh token on a free slot, so tests do not share
 * token state.
 */
package com.solrator.toolkit.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserFatalException;
import iaik.security.cipher.SecretKey;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import org.junit.jupiter.api.Test;

class PKCS11Test {

	@Test
	void queriesSlotsTokensMechanismsAndSessionsUntilClosed() throws Exception {
		PKCS11LibraryConnection conn = new PKCS11LibraryConnection(SoftHsm.module());
		PKCS11Information info = new PKCS11Information(conn);
		// The helper initialises a fresh token labelled "query" and logs the user in; the slot is
		// then read back from that session.
		long session = SoftHsm.userSession(conn.getJNIPKCS11(), "query");
		long slot = conn.getJNIPKCS11().getSessionInfo(session).getSlotID();
		assertTrue(info.getSlotList(true).hasSlotID(slot));
		assertTrue(info.getSlotInfo(slot).getManufacturerID().startsWith("SoftHSM"));
		assertEquals("query", info.getTokenInfo(slot).getLabel());
		assertTrue(info.getTokenInfo(slot).isUserPINInitialized());
		assertTrue(info.getMechanismList(slot).isRsaPkcsAlgorithmSupported());
		// The mechanism must allow RSA keys of at least 2048 bits.
		assertTrue(info.getMechanismInfo(slot, 0L).getMaxKeySize() >= 2048); // CKM_RSA_PKCS_KEY_PAIR_GEN
		assertEquals(3, info.getSessionInfo(session).getState()); // CKS_RW_USER_FUNCTIONS
		assertNotNull(info.getInfo());
		// After closing, both the information object and the connection refuse further calls with
		// UserFatalException.
		conn.closeConnection();
		assertThrows(UserFatalException.class, () -> info.getSlotList(true));
		assertThrows(UserFatalException.class, () -> conn.getJNIPKCS11());
	}

	@Test
	void initialisesTokenAndChangesPins() throws Exception {
		PKCS11LibraryConnection conn = new PKCS11LibraryConnection(SoftHsm.module());
		try {
			JNIPKCS11 p11 = conn.getJNIPKCS11();
			// A fresh slot initialised here with the SO PIN and label "pins".
			long slot = SoftHsm.freeSlot(p11);
			p11.initToken(slot, SoftHsm.SO_PIN, "pins");
			long s = p11.openSession(slot, true);
			// Only the security officer may set the first user PIN, and the officer must log out
			// before the user can log in on this session.
			p11.login(s, JNIPKCS11.CKU_SO, SoftHsm.SO_PIN);
			p11.initPin(s, "first-pin");
			p11.logout(s);
			// The wrapper keeps the PKCS#11 return-code name in its message.
			UserFatalException wrong = assertThrows(UserFatalException.class, () -> p11.login(s, JNIPKCS11.CKU_USER, "wrong-pin"));
			assertTrue(wrong.getMessage().contains("CKR_PIN_INCORRECT"), wrong.getMessage());
			p11.login(s, JNIPKCS11.CKU_USER, "first-pin");
			// A second login on the same session maps to its own exception type.
			assertThrows(UserAlreadyLoggedInException.class, () -> p11.login(s, JNIPKCS11.CKU_USER, "first-pin"));
			p11.setPin(s, "first-pin", "second-pin");
			p11.logout(s);
			// After logout the read-write session drops back to public state.
			assertEquals(2, p11.getSessionInfo(s).getState()); // CKS_RW_PUBLIC_SESSION
			// The old PIN is refused once setPin has replaced it.
			assertThrows(UserFatalException.class, () -> p11.login(s, JNIPKCS11.CKU_USER, "first-pin"));
			p11.login(s, JNIPKCS11.CKU_USER, "second-pin");
		} finally {
			conn.closeConnection();
		}
	}

	@Test
	void generatesPutsFindsAndDestroysKeys() throws Exception {
		PKCS11LibraryConnection conn = new PKCS11LibraryConnection(SoftHsm.module());
		try {
			JNIPKCS11 p11 = conn.getJNIPKCS11();
			long s = SoftHsm.userSession(p11, "keys");
			// 1024-bit RSA pair; the exponent bytes 1, 0, 1 give 65537.
			long[] rsa = p11.generateRSAKeyPair(s, "made rsa", true, true, 1024, new byte[] { 1, 0, 1 });
			assertEquals(JNIPKCS11.CKK_RSA, p11.getKeyType(s, rsa[1]));
			assertEquals(JNIPKCS11.CKK_DSA, p11.getKeyType(s, p11.createDSASigningKeys(s, 1024)[1]));
			// A 3DES key made on the token, plus its SecretKey form, is what the two wrapped
			// imports below take.
			long des = p11.create3DESKey(s);
			SecretKey desKey = p11.get3DESKeySecure(s, des);

			// Key pairs made in software by the JDK are imported into the token below.
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
			gen.initialize(1024);
			RSAPrivateCrtKey r = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
			gen = KeyPairGenerator.getInstance("DSA", "SUN");
			gen.initialize(1024);
			DSAPrivateKey d = (DSAPrivateKey) gen.generateKeyPair().getPrivate();
			// Four imports in the order of the ids and labels arrays: RSA from components, RSA
			// from its encoding with the 3DES key, DSA from components, DSA from its encoding.
			long[] put = {
				p11.setRSAPrivateKey(s, "rsa", "r1".getBytes(), true, true, b(r.getModulus()), b(r.getPublicExponent()),
					b(r.getPrivateExponent()), b(r.getPrimeP()), b(r.getPrimeQ()), b(r.getPrimeExponentP()),
					b(r.getPrimeExponentQ()), b(r.getCrtCoefficient())),
				p11.setRSAPrivateKeySecure(s, des, desKey, "rsa wrapped", "r2".getBytes(), true, true, r.getEncoded()),
				p11.setDSAPrivateKey(s, "dsa", "d1".getBytes(), false, true, b(d.getParams().getP()), b(d.getParams().getQ()),
					b(d.getParams().getG()), b(d.getX())),
				p11.setDSAPrivateKeySecure(s, des, desKey, "dsa wrapped", "d2".getBytes(), false, true, d.getEncoded()) };
			String[] ids = { "r1", "r2", "d1", "d2" }, labels = { "rsa", "rsa wrapped", "dsa", "dsa wrapped" };
			// The modulus read back from the wrapped RSA import equals the original, so the import
			// kept the key intact.
			assertArrayEquals(b(r.getModulus()), p11.getRSAPublicKeyModulus(s, put[1]));
			assertEquals(JNIPKCS11.CKK_DSA, p11.getKeyType(s, put[3]));
			// Each handle must be found both by id bytes and by label; after it is destroyed,
			// lookup by id returns 0.
			for (int i = 0; i < put.length; i++) {
				assertEquals(put[i], p11.getPrivateKeyHandle(s, ids[i].getBytes()));
				assertEquals(put[i], p11.getPrivateKeyHandle(s, labels[i]));
				assertEquals(ids[i], p11.getKeyID(s, put[i]));
				p11.destroyObject(s, put[i]);
				assertEquals(0, p11.getPrivateKeyHandle(s, ids[i].getBytes()));
			}
		} finally {
			conn.closeConnection();
		}
	}

	/**
	 * Big integers are turned into bytes with getMagnitude, the same form compared against the
	 * modulus read back from the token.
	 */
	private static byte[] b(BigInteger value) {
		return com.solrator.toolkit.util.CryptoUtils.getMagnitude(value);
	}
}
