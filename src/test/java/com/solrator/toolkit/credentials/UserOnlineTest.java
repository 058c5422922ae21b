/*
 * Tests the User class end to end against a local test CA and its directory. A connections.ini
 * written once for the class lists both servers on ports the OS picks. The login helper builds a
 * User from that file, sets the credential writer, and logs in either with a CredentialCreator or
 * with a CredentialRecoverer. The tests check three things: a PKCS#12 file that reads back through
 * the toolkit and through the JDK; recovery returning every archived decryption key newest first;
 * and key updates after a revocation.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ca.CertificationAuthority;

/** Users created, recovered and key-managed on the stand-in CA, with the directory it publishes to. */
class UserOnlineTest {

	/**
	 * Ten characters, so it meets the CA's eight-character minimum that the first test relies on.
	 */
	static final String password = "Passw0rd-1";
	@TempDir
	static Path state;
	static CertificationAuthority ca;
	static String ini;

	@BeforeAll
	static void start() throws Exception {
		Initializer.getInstance().setProviders(1);
		// The CA keeps its state in a "ca" subfolder so connections.ini can sit beside it in the
		// same temporary folder.
		ca = new CertificationAuthority(state.resolve("ca").toFile());
		Path file = state.resolve("connections.ini");
		// Each server entry is written as host+port; both servers start on port 0, and the ports
		// they actually bound are the ones written into the file.
		Files.writeString(file, "[Ldap]\nLdapServer=127.0.0.1+" + ca.startDirectory(0) + "\n[Authority]\nAuthority=127.0.0.1+"
				+ ca.start(0) + "\n");
		ini = file.toString();
	}

	@AfterAll
	static void stop() throws Exception {
		ca.close();
	}

	/** Creates (or recovers) user refNum on the CA: the user is logged in with the writer given. */
	static User login(String refNum, boolean recover, CredentialWriter writer) throws Exception {
		return login(refNum, recover, writer, password);
	}

	static User login(String refNum, boolean recover, CredentialWriter writer, String password) throws Exception {
		User user = new User();
		user.setConnections(ini);
		user.setCredentialWriter(writer);
		// The authorization code follows the same "AUTH-" plus reference number pattern the tests
		// pass to addUser.
		SecureStringBuffer ref = new SecureStringBuffer(refNum), auth = new SecureStringBuffer("AUTH-" + refNum);
		// recover selects a CredentialRecoverer, otherwise a CredentialCreator; both take the same
		// reference number and authorization code.
		user.login(recover ? new CredentialRecoverer(ref, auth) : new CredentialCreator(ref, auth), new SecureStringBuffer(password));
		return user;
	}

	/**
	 * getName returns the RFC 2253 form, so the expected DN must be written without spaces after
	 * commas, as the tests do.
	 */
	static void assertIssuedByCa(X509Certificate cert, String dn) throws Exception {
		cert.verify(ca.getCaCertificate().getPublicKey());
		assertEquals(dn, cert.getSubjectX500Principal().getName());
	}

	/**
	 * Encrypts with the JDK provider under the certificate's public key and decrypts with the
	 * toolkit's RSA cipher, so the result equals the input only when key and certificate match.
	 */
	static byte[] decrypt(PrivateKey key, X509Certificate cert, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		c.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		Cipher d = Cipher.getInstance("RSA", "Entrust");
		d.init(Cipher.DECRYPT_MODE, key);
		return d.doFinal(c.doFinal(data));
	}

	@Test
	void createsAUserWhosePkcs12FileLogsInAndOpensInTheJdk() throws Exception {
		ca.addUser("5001", "AUTH-5001", "CN=Create,O=Solrator,C=CA");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// the CA's password rules (8 characters at least) hold for the new password
		assertThrows(UserBadPasswordException.class, () -> login("5001", false, new PKCS12Writer(file, 2, 2000), "Short-1"));
		assertEquals(0, file.size());
		// The same stream is reused; the size check above guarantees it starts empty.
		User user = login("5001", false, new PKCS12Writer(file, 2, 2000));
		assertTrue(user.isLoggedIn());
		X509Certificate signing = user.getVerificationCertificate(), encryption = user.getEncryptionCertificate();
		assertIssuedByCa(signing, "CN=Create,O=Solrator,C=CA");
		assertIssuedByCa(encryption, "CN=Create,O=Solrator,C=CA");
		assertNotEquals(signing, encryption);

		// A fresh User reads the written bytes back with the same password and must find identical
		// certificates.
		User again = new User();
		again.login(new PKCS12Reader(new ByteArrayInputStream(file.toByteArray())), new SecureStringBuffer(password));
		assertEquals(signing, again.getVerificationCertificate());
		assertEquals(encryption, again.getEncryptionCertificate());
		assertEquals(user.getCaCertificate(), again.getCaCertificate());

		// Loading the file with the JDK's own PKCS12 keystore shows it is readable outside the
		// toolkit.
		KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
		jdk.load(new ByteArrayInputStream(file.toByteArray()), password.toCharArray());
		int keys = 0;
		for (String alias : java.util.Collections.list(jdk.aliases())) {
			// Certificate-only entries are skipped; only entries holding a private key are
			// counted.
			if (!jdk.isKeyEntry(alias))
				continue;
			keys++;
			// The JDK certificate is re-parsed from its encoding so equals compares it with the
			// User's certificates of the same class.
			X509Certificate cert = new X509Certificate(jdk.getCertificate(alias).getEncoded());
			assertTrue(cert.equals(signing) || cert.equals(encryption));
			RSAPrivateCrtKey key = (RSAPrivateCrtKey) jdk.getKey(alias, password.toCharArray());
			// Equal moduli tie each private key to its certificate.
			assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus());
			// Index 1 of each key entry's chain must be the CA certificate.
			assertArrayEquals(ca.getCaCertificate().getEncoded(), jdk.getCertificateChain(alias)[1].getEncoded());
		}
		// Exactly two key entries: one for signing and one for encryption.
		assertEquals(2, keys);
	}

	@Test
	void recoversTheEncryptionKeysTheCaArchivedNewestFirst() throws Exception {
		ca.addUser("6001", "AUTH-6001", "CN=Recover,O=Solrator,C=CA");
		User user = login("6001", false, new MemoryWriter());
		// the CA revokes the encryption certificate and the user updates the key, until four new certificates
		// share the second of the one before (certificate times count whole seconds)
		List<String> serials = new ArrayList<>(List.of(user.getEncryptionCertificate().getSerialNumber().toString()));
		// The loop ends after four updates whose notBefore equals that of the certificate before,
		// or after at most 16 updates, since it runs while the list holds 16 or fewer serials.
		for (int sameSecond = 0; sameSecond < 4 && serials.size() <= 16;) {
			X509Certificate old = user.getEncryptionCertificate();
			// Revoking first means the User sees its current encryption certificate as revoked
			// when it updates.
			ca.revoke(old.getSerialNumber());
			user.updateEncryptionKeys();
			serials.add(0, user.getEncryptionCertificate().getSerialNumber().toString());
			// Certificates issued in the same second have equal notBefore, so the expected order
			// cannot be derived from validity times alone.
			if (user.getEncryptionCertificate().getNotBefore().equals(old.getNotBefore()))
				sameSecond++;
		}
		X509Certificate encryption = user.getEncryptionCertificate();
		// Recovery of the same reference number writes to a discarded stream; only the in-memory
		// result is checked.
		User recovered = login("6001", true, new PKCS12Writer(new ByteArrayOutputStream(), 2, 2000));
		// The recovered decryption serials must match the tracked list exactly, including its
		// newest-first order.
		assertEquals(serials, List.of(recovered.getDecryptionSerialNumbers()));
		assertEquals(encryption, recovered.getEncryptionCertificate());
		assertFalse(recovered.encryptionKeyUpdateRequired());
		// The newest recovered decryption key must open data encrypted to the latest encryption
		// certificate.
		assertArrayEquals("archived".getBytes(), decrypt(recovered.getDecryptionKey(), encryption, "archived".getBytes()));
		assertIssuedByCa(recovered.getVerificationCertificate(), "CN=Recover,O=Solrator,C=CA");
	}

	/**
	 * Keeps the identity in memory: PKCS#12 identities are not key-managed (DigitalIdentity), and the
	 * profile writer is not here yet.
	 */
	static final class MemoryWriter extends CredentialWriter {
		/**
		 * Counts write calls, so a test can assert how often the identity was saved.
		 */
		int writes;
		/**
		 * Every encoder method other than write does nothing, and getWriterType returns 0.
		 */
		final PrivateKeyEncoder encoder = new PrivateKeyEncoder() {
			void setCredentialSource(CredentialSource source) {
			}

			void write() {
				writes++;
			}

			int getWriterType() {
				return 0;
			}

			void setPasswords(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) {
			}
		};

		PrivateKeyEncoder getPrivateKeyEncoder() {
			return encoder;
		}
	}

	@Test
	void updatesRevokedAndRequestedKeys() throws Exception {
		String dn = "CN=Update,O=Solrator,C=CA";
		ca.addUser("7001", "AUTH-7001", dn);
		MemoryWriter writer = new MemoryWriter();
		User user = login("7001", false, writer);
		X509Certificate signing = user.getVerificationCertificate(), encryption = user.getEncryptionCertificate();
		assertFalse(user.encryptionKeyUpdateRequired());

		// the CA revokes the encryption certificate: its revocation list in the directory names it
		ca.revoke(encryption.getSerialNumber());
		assertThrows(RevocationException.class, () -> user.getCertificateStore().validate(encryption));
		assertTrue(user.encryptionKeyUpdateRequired());
		assertFalse(user.signingKeyUpdateRequired());

		// The update returns true, replaces the encryption certificate, and leaves the signing
		// certificate as it was.
		assertTrue(user.updateEncryptionKeys());
		X509Certificate newEncryption = user.getEncryptionCertificate();
		assertNotEquals(encryption, newEncryption);
		assertIssuedByCa(newEncryption, dn);
		assertFalse(user.encryptionKeyUpdateRequired());
		assertEquals(signing, user.getVerificationCertificate());
		// The new decryption key must pair with the new encryption certificate.
		assertArrayEquals("new".getBytes(), decrypt(user.getDecryptionKey(), newEncryption, "new".getBytes()));

		// A requested signing update replaces the signing certificate and keeps the new encryption
		// certificate.
		assertTrue(user.updateSigningKeys());
		assertNotEquals(signing, user.getVerificationCertificate());
		assertIssuedByCa(user.getVerificationCertificate(), dn);
		assertEquals(newEncryption, user.getEncryptionCertificate());
		// Three writes are expected across the login and the two key updates.
		assertEquals(3, writer.writes);
	}
}
