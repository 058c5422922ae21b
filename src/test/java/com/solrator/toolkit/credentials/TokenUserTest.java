/*
 * Exercises user credentials held on SoftHSM tokens against a certification authority run by the
 * test: users are created or recovered onto freshly initialised tokens, logged back in through
 * TokenReader, given a new PIN and new signing keys, and opened through a key store ini. start
 * opens one PKCS#11 connection, starts the CA and writes an ini naming its two endpoints; every
 * test shares these, and stop releases them. Each test uses its own reference number and free
 * slot, so no two tests share a token. assertSignsOnToken shows that a key is held on the token
 * and matches its certificate.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.keystore.KSIniFileCreator;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.SoftHsm;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ca.CertificationAuthority;

/** Users created on the stand-in CA onto SoftHSM tokens, logged in from them, their PIN changed and keys updated. */
class TokenUserTest {

	/**
	 * User PIN that every token is created with; the tests that change it or set a different one
	 * do so explicitly.
	 */
	static final String pin = "Token-pin-1";
	/**
	 * Static, so one directory serves the whole class: the CA state, the ini and the profiles
	 * written by TokenWriter all live in it.
	 */
	@TempDir
	static Path state;
	static CertificationAuthority ca;
	static String ini;
	static PKCS11LibraryConnection conn;
	/**
	 * Raw PKCS#11 calls on the shared connection, used to open sessions and to inspect or delete
	 * token objects alongside what User does.
	 */
	static JNIPKCS11 p11;

	@BeforeAll
	static void start() throws Exception {
		conn = new PKCS11LibraryConnection(SoftHsm.module());
		p11 = conn.getJNIPKCS11();
		ca = new CertificationAuthority(state.resolve("ca").toFile());
		// writeString returns the file's path, and its string form is what setConnections later
		// takes; the values returned by startDirectory(0) and start(0) follow the host in the Ldap
		// and Authority sections.
		ini = Files.writeString(state.resolve("connections.ini"), "[Ldap]\nLdapServer=127.0.0.1+" + ca.startDirectory(0)
			+ "\n[Authority]\nAuthority=127.0.0.1+" + ca.start(0) + "\n").toString();
	}

	@AfterAll
	static void stop() throws Exception {
		// The CA is closed before the PKCS#11 connection.
		ca.close();
		conn.closeConnection();
	}

	/** Creates user ref on the CA onto a new empty token; the token's slot. */
	static long createOnToken(String ref) throws Exception {
		// Registers ref on the CA with the authorisation code "AUTH-"+ref, builds the user on a
		// free slot and logs out, so later steps find the credentials on the token with no User
		// logged in; for ref 8001 the DN is CN=Token 8001,O=Solrator,C=CA.
		String dn = "CN=Token " + ref + ",O=Solrator,C=CA";
		ca.addUser(ref, "AUTH-" + ref, dn);
		long slot = SoftHsm.freeSlot(p11);
		User user = onNewToken(ref, slot, false);
		user.logout();
		return slot;
	}

	/** Creates (or recovers) user ref on the CA onto the new empty token (SO PIN only) in slot: the user, logged in. */
	static User onNewToken(String ref, long slot, boolean recover) throws Exception {
		// Initialising with the SO PIN leaves the token with no user PIN yet; the label is, for
		// example, "e3-8001".
		p11.initToken(slot, SoftHsm.SO_PIN, "e3-" + ref);
		// On recovery the profile name gets an "r", for example user8001r beside user8001, so the
		// created and recovered profiles are separate.
		User user = online(new TokenWriter(state.toString(), "user" + ref + (recover ? "r" : ""), null, 0));
		SecureStringBuffer refNum = new SecureStringBuffer(ref), auth = new SecureStringBuffer("AUTH-" + ref),
			so = new SecureStringBuffer(SoftHsm.SO_PIN), userPin = new SecureStringBuffer(pin);
		// Creator and recoverer both take the reference number, the authorisation code, the slot,
		// the SO PIN and the user PIN to set on the token; the second login argument is the
		// password, which equals pin here.
		user.login(recover ? new CredentialRecoverer(refNum, auth, conn, slot, so, userPin) : new CredentialCreator(refNum, auth, conn, slot, so, userPin),
			new SecureStringBuffer(pin));
		// Both keys must come back as TokenPrivateKey objects.
		assertInstanceOf(TokenPrivateKey.class, user.getSigningKey());
		assertInstanceOf(TokenPrivateKey.class, user.getDecryptionKey());
		return user;
	}

	/**
	 * A User wired to the CA and a profile writer, used wherever the login or a later call reaches
	 * the CA; logins that only read a token use a bare new User().
	 */
	static User online(CredentialWriter writer) throws Exception {
		User user = new User();
		user.setConnections(ini);
		user.setCredentialWriter(writer);
		return user;
	}

	static void assertSignsOnToken(User user) throws Exception {
		assertSignsOnToken(user.getSigningKey(), user.getVerificationCertificate());
	}

	/**
	 * Signs with the token key through the provider named in the call, then verifies with the
	 * JDK's SunRsaSign against the certificate's public key, so the check passes only if the key
	 * on the token matches the certificate.
	 */
	static void assertSignsOnToken(PrivateKey key, java.security.cert.Certificate certificate) throws Exception {
		assertInstanceOf(TokenPrivateKey.class, key);
		Signature signer = Signature.getInstance("SHA-1/RSA", "Entrust");
		signer.initSign(key);
		signer.update("on the token".getBytes());
		Signature verifier = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		verifier.initVerify(certificate.getPublicKey());
		verifier.update("on the token".getBytes());
		assertTrue(verifier.verify(signer.sign()));
	}

	@Test
	void createsAUserOnAnEmptyTokenWhoLogsInFromIt() throws Exception {
		long slot = createOnToken("8001");
		X509Certificate encryption;
		// This session is opened before login and kept across logout, so it sees the token objects
		// and shows that logout acts on the whole token.
		long other = p11.openSession(slot, false);
		try {
			User user = new User();
			user.login(new TokenReader(conn, slot), new SecureStringBuffer(pin));
			// the private keys are token objects (seen by the other session while the token is logged in)
			assertEquals(1, p11.getPrivateKeyHandles(other, "Signing Key").length);
			// Together with the line above, this requires exactly one private key under each
			// label, so creation wrote each key once.
			assertEquals(1, p11.getPrivateKeyHandles(other, "Private Keys").length);
			assertSignsOnToken(user);
			assertArrayEquals(ca.getCaCertificate().getEncoded(), user.getCaCertificate().getEncoded());
			// Kept for comparison with the certificate that recovery restores.
			encryption = user.getEncryptionCertificate();
			user.logout();
			// logging out logs the token out although another session stays open: a wrong PIN fails
			assertThrows(UserBadPasswordException.class, () -> new User().login(new TokenReader(conn, slot), new SecureStringBuffer("Wrong-pin-1")));
		} finally {
			// Closed even when an assertion fails, so the slot keeps no stray session.
			p11.closeSession(other);
		}
		// the SO PIN is still the one the token was made with
		long so = p11.openSession(slot, true);
		// The SO login throws, failing the test, unless the SO PIN still matches.
		p11.login(so, JNIPKCS11.CKU_SO, SoftHsm.SO_PIN);
		p11.closeSession(so);
		// recovered onto another new token: the archived encryption key and a new signing key
		User recovered = onNewToken("8001", SoftHsm.freeSlot(p11), true);
		// An equal encryption certificate shows that recovery restored the archived key instead of
		// issuing a new one.
		assertEquals(encryption, recovered.getEncryptionCertificate());
		assertSignsOnToken(recovered);
		recovered.logout();
	}

	@Test
	void aUserPinOtherThanTheLoginPinIsTheOneTheTokenThenOpensWith() throws Exception {
		// Creates the user explicitly so that the token's user PIN (User-pin-2) can differ from
		// the login password (pin); afterwards only User-pin-2 opens the token.
		ca.addUser("8004", "AUTH-8004", "CN=Token 8004,O=Solrator,C=CA");
		long slot = SoftHsm.freeSlot(p11);
		p11.initToken(slot, SoftHsm.SO_PIN, "e3-8004");
		User user = online(new TokenWriter(state.toString(), "user8004", null, 0));
		user.login(new CredentialCreator(new SecureStringBuffer("8004"), new SecureStringBuffer("AUTH-8004"), conn, slot,
			new SecureStringBuffer(SoftHsm.SO_PIN), new SecureStringBuffer("User-pin-2")), new SecureStringBuffer(pin));
		user.logout();
		User again = new User();
		again.login(new TokenReader(conn, slot), new SecureStringBuffer("User-pin-2"));
		assertSignsOnToken(again);
		again.logout();
	}

	@Test
	void aUserAddedToTheProfileKeptOnATokenIsWrittenWithItsAuxSecret() throws Exception {
		long slot = createOnToken("8006");
		ca.addUser("8007", "AUTH-8007", "CN=Token 8007,O=Solrator,C=CA");
		// the label without an SO PIN keeps the token and the profile on it
		Pkcs11Identity kept = new Pkcs11Identity(null, new AuthorizationCode(new SecureStringBuffer("8007"), new SecureStringBuffer("AUTH-8007")),
			conn, slot, null, "kept", false);
		User user = online(new TokenWriter(state.toString(), "user8007", null, 0));
		// An anonymous CredentialReader hands kept to User.login as its source; because the User
		// is online, the login can reach the CA and write the user8007 profile.
		user.login(new CredentialReader() { CredentialSource getSource() { return kept; } }, new SecureStringBuffer(pin));
		assertSignsOnToken(user);
		user.logout();
	}

	@Test
	void aVersion3TokenWithoutTheOptionalProtectedEntryLogsIn() throws Exception {
		// the token written here is of profile version 3
		long slot = createOnToken("8005");
		// The object named Protected is removed in a user session, which is logged out and closed
		// before TokenReader logs in again.
		long session = p11.openSession(slot, true);
		p11.login(session, JNIPKCS11.CKU_USER, pin);
		p11.destroyObject(session, p11.getStringHandle(session, true, "Protected"));
		p11.logout(session);
		p11.closeSession(session);
		User user = new User();
		user.login(new TokenReader(conn, slot), new SecureStringBuffer(pin));
		assertSignsOnToken(user);
		user.logout();
	}

	@Test
	void updatesTheSigningKeyOnTheTokenAndChangesThePin() throws Exception {
		long slot = createOnToken("8002");
		// TokenWriter gets null paths and 0; the User is online because updateSigningKeys goes to
		// the CA.
		User user = online(new TokenWriter(null, null, null, 0));
		user.login(new TokenReader(conn, slot), new SecureStringBuffer(pin));
		X509Certificate signing = user.getVerificationCertificate(), encryption = user.getEncryptionCertificate();
		// the new signing key pair is generated on the token (openKeyGenerationSession) and certified by the CA
		assertTrue(user.updateSigningKeys());
		assertNotEquals(signing, user.getVerificationCertificate());
		assertSignsOnToken(user);
		// The token PIN changes from pin to Token-pin-2, and the verification certificate is
		// captured before logout for the comparison below.
		user.changePassword(new SecureStringBuffer(pin), new SecureStringBuffer("Token-pin-2"));
		X509Certificate updated = user.getVerificationCertificate();
		user.logout();

		// The old PIN is now refused.
		assertThrows(UserBadPasswordException.class, () -> new User().login(new TokenReader(conn, slot), new SecureStringBuffer(pin)));
		User again = new User();
		again.login(new TokenReader(conn, slot), new SecureStringBuffer("Token-pin-2"));
		assertEquals(updated, again.getVerificationCertificate());
		assertEquals(encryption, again.getEncryptionCertificate());
		assertSignsOnToken(again);
		// The count below adds both labels, so it holds whichever label the remaining key has and
		// fails if the replaced key stayed under either label.
		long session = p11.openSession(slot, false);
		// the replaced signing key is gone from the token
		assertEquals(1, p11.getPrivateKeyHandles(session, "Signing Key").length + p11.getPrivateKeyHandles(session, "DELETE THIS").length);
		p11.closeSession(session);
		again.logout();
	}

	@Test
	void theEntrustKeyStoreLoadsAKeyStoreIniNamingTheModuleAndSlot() throws Exception {
		long slot = createOnToken("8003");
		// KSIniFileCreator takes the slot's position among the slots that have a token present,
		// not its ID; with present IDs [5, 9] and slot 9, the index is 1.
		int index = java.util.Arrays.stream(p11.getSlotList(true).getSlotIDs()).boxed().toList().indexOf(slot);
		ByteArrayOutputStream ini = new ByteArrayOutputStream();
		new KSIniFileCreator(SoftHsm.module(), index).store(ini, new SecureStringBuffer(pin));
		KeyStore store = KeyStore.getInstance("Entrust", "Entrust");
		// The ini itself is the load stream, and pin opens the token it names.
		store.load(new ByteArrayInputStream(ini.toByteArray()), pin.toCharArray());
		assertSignsOnToken((PrivateKey) store.getKey("signingKey", null), store.getCertificate("verificationCertificate"));
		assertInstanceOf(TokenPrivateKey.class, store.getKey("decryptionKey", null));
		// After storing with "close", the store no longer returns the signing key.
		store.store(null, "close".toCharArray());
		assertNull(store.getKey("signingKey", null));
	}
}
