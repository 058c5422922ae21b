/*
 * Exercises credential handling against a certification authority run inside the test. One user is
 * created once before all tests, and each test logs that user in from the saved profile in a
 * different way: offline and online login with tampering, password change, unattended login from a
 * UAL file, and the Entrust KeyStore loaded from a KeyStore INI, a PKCS#12 file or a profile. All
 * tests share the temporary folder, the running CA and the created user, and several reopen
 * alice.epf with the original password, so no test may rewrite that file.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.keystore.KSIniFileCreator;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ca.CertificationAuthority;

/** Profiles, unattended login, the KeyStore INI and the JCA KeyStore, for a user created on the stand-in CA. */
class ProfileTest {

	/**
	 * The password of every user created here; the UAL files and the PKCS#12 loads below reuse it.
	 */
	static final String password = "Passw0rd-1";
	/**
	 * Static, so JUnit makes one folder for the whole class, holding connections.ini and every
	 * file the tests write.
	 */
	@TempDir
	static Path dir;
	static CertificationAuthority ca;
	static User created;
	/** the profile written when the user was created, also in the file dir/alice.epf */
	static byte[] profile;

	@BeforeAll
	static void createUser() throws Exception {
		// Installs the providers first, ahead of every key and certificate operation below.
		Initializer.getInstance().setProviders(1);
		// the CA's folder is not in dir: the CA may still write a confirmed certificate when dir is deleted
		ca = new CertificationAuthority(Files.createTempDirectory(Path.of("target"), "ca").toFile());
		Files.writeString(dir.resolve("connections.ini"), "[Ldap]\nLdapServer=127.0.0.1+" + ca.startDirectory(0)
				+ "\n[Authority]\nAuthority=127.0.0.1+" + ca.start(0) + "\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written through the in-memory writer so the exact bytes can later be edited for the
		// tampering and history cases.
		created = create("8001", "CN=Alice,OU=Desk,O=Solrator,C=CA", new StreamProfileWriter(out, null, 0));
		profile = out.toByteArray();
		Files.write(dir.resolve("alice.epf"), profile);
	}

	/** A user created on the CA, written with the writer. */
	static User create(String refNum, String dn, CredentialWriter writer) throws Exception {
		// The reference number and authorization code registered here must equal the pair given to
		// CredentialCreator below.
		ca.addUser(refNum, "AUTH-" + refNum, dn);
		User user = new User();
		user.setConnections(dir.resolve("connections.ini").toString());
		user.setCredentialWriter(writer);
		user.login(new CredentialCreator(new SecureStringBuffer(refNum), new SecureStringBuffer("AUTH-" + refNum)), new SecureStringBuffer(password));
		return user;
	}

	@AfterAll
	static void stop() throws Exception {
		ca.close();
	}

	/**
	 * Sets no connections file, unlike the online loop in the first test, so this login works from
	 * the profile alone.
	 */
	static User login(byte[] profile, String password) throws Exception {
		User user = new User();
		user.login(new StreamProfileReader(new ByteArrayInputStream(profile)), new SecureStringBuffer(password));
		return user;
	}

	@Test
	void theProfileWrittenAtCreationLogsInAgainAndDetectsAChangedByte() throws Exception {
		User user = login(profile, password);
		assertEquals(created.getVerificationCertificate(), user.getVerificationCertificate());
		assertEquals(created.getEncryptionCertificate(), user.getEncryptionCertificate());
		assertEquals(ca.getCaCertificate(), user.getCaCertificate());
		// The round trip through the profile's decryption key must give back the original bytes.
		assertArrayEquals("secret".getBytes(), UserOnlineTest.decrypt(user.getDecryptionKey(), user.getEncryptionCertificate(), "secret".getBytes()));
		// online, where the CA published the user's certificate (in an entry two levels below its base): two logins in a row get no new certificate
		for (int i = 0; i < 2; i++) {
			ByteArrayOutputStream written = new ByteArrayOutputStream();
			User online = new User();
			online.setConnections(dir.resolve("connections.ini").toString());
			online.setCredentialWriter(new StreamProfileWriter(written, null, 0));
			online.login(new StreamProfileReader(new ByteArrayInputStream(profile)), new SecureStringBuffer(password));
			assertEquals(created.getVerificationCertificate(), online.getVerificationCertificate());
			assertEquals(created.getEncryptionCertificate(), online.getEncryptionCertificate());
			// An empty output means the online login wrote no updated profile.
			assertEquals(0, written.size());
		}

		// A wrong password gives a bad-password error, while the changed byte below gives a fatal
		// error from the MAC check.
		assertThrows(UserBadPasswordException.class, () -> login(profile, "Wrong-Passw0rd"));
		// ISO-8859-1 maps each byte to one char and back, so the edit changes exactly one byte of
		// the profile.
		String text = new String(profile, StandardCharsets.ISO_8859_1);
		// The marker is 13 characters long, so an offset of 40 lands 27 characters into the
		// Private Key value. The character there becomes B if it was A, and A otherwise, so it
		// always differs.
		int at = text.indexOf("&Private Key=") + 40;
		String changed = text.substring(0, at) + (text.charAt(at) == 'A' ? 'B' : 'A') + text.substring(at + 1);
		UserFatalException e = assertThrows(UserFatalException.class, () -> login(changed.getBytes(StandardCharsets.ISO_8859_1), password));
		assertTrue(e.getMessageChain().contains("MAC verification failed"), e.getMessageChain());
	}

	@Test
	void aPasswordChangeRewritesTheProfileThatTheOldPasswordNoLongerOpens() throws Exception {
		// Opens the profile file with its password and writes the changed profile to memory, which
		// leaves alice.epf unchanged for the other tests.
		User user = new User(dir.resolve("alice.epf").toString(), new SecureStringBuffer(password), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		user.setCredentialWriter(new StreamProfileWriter(out, null, 0));
		user.changePassword(new SecureStringBuffer(password), new SecureStringBuffer("Changed-Passw0rd-2"));
		assertThrows(UserBadPasswordException.class, () -> login(out.toByteArray(), password));
		assertEquals(created.getEncryptionCertificate(), login(out.toByteArray(), "Changed-Passw0rd-2").getEncryptionCertificate());
		// so does a profile without the optional Password History entry
		user = login(new String(profile, StandardCharsets.ISO_8859_1).replaceFirst("&Password History=[^\n]*\n", "").getBytes(StandardCharsets.ISO_8859_1), password);
		out.reset();
		user.setCredentialWriter(new StreamProfileWriter(out, null, 0));
		user.changePassword(new SecureStringBuffer(password), new SecureStringBuffer("Changed-Passw0rd-2"));
		assertEquals(created.getEncryptionCertificate(), login(out.toByteArray(), "Changed-Passw0rd-2").getEncryptionCertificate());
	}

	@Test
	void aUalFileLogsTheUserInFromTheProfileWithoutAPassword() throws Exception {
		ByteArrayOutputStream ual = new ByteArrayOutputStream();
		// The UAL content carries the profile password, so the login below is given null instead
		// of a password.
		new CredentialFileWriter(ual).writeCredentials(new SecureStringBuffer(password));
		UnattendedCredentials source = new UnattendedCredentials(new StreamProfileReader(new ByteArrayInputStream(profile)),
				new ByteArrayInputStream(ual.toByteArray()), null);
		User user = new User();
		// The anonymous reader only supplies the unattended source to User.login.
		user.login(new CredentialReader() {
			CredentialSource getSource() {
				return source;
			}
		}, null);
		assertEquals(created.getVerificationCertificate(), user.getVerificationCertificate());
		// the machine secret is no digest of the public host name, and only its owner reads its file
		assertFalse(java.util.Arrays.equals(java.security.MessageDigest.getInstance("SHA-1").digest(
				java.net.InetAddress.getLocalHost().getHostName().getBytes("UTF-8")), new NativeUtils().getUalBytes()));
		assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(java.nio.file.Files.getPosixFilePermissions(NativeUtils.SECRET_FILE)));
	}

	@Test
	void theEntrustKeyStoreLoadsAKeyStoreIniAPkcs12FileAndAProfile() throws Exception {
		// a KeyStore INI naming the profile and a certificate store, its password in a UAL file
		Path ual = dir.resolve("alice.ual"), certs = dir.resolve("certs.p12");
		// Written to a file because the INI records the UAL's path, not its content.
		new CredentialFileWriter(new FileOutputStream(ual.toFile())).writeCredentials(new SecureStringBuffer(password));
		KSIniFileCreator creator = new KSIniFileCreator(dir.resolve("alice.epf").toString());
		creator.addWriteCertificateStore(certs.toString(), new SecureStringBuffer("Store-Passw0rd"));
		ByteArrayOutputStream ini = new ByteArrayOutputStream();
		// Given the UAL path, the INI needs no password when loaded, hence null below.
		creator.store(ini, ual.toString());
		KeyStore store = KeyStore.getInstance("Entrust", "Entrust");
		store.load(new ByteArrayInputStream(ini.toByteArray()), null);
		assertEquals(created.getVerificationCertificate(), store.getCertificate("verificationCertificate"));
		assertEquals(created.getEncryptionCertificate(), store.getCertificate("encryptionCertificate"));
		assertEquals(ca.getCaCertificate(), store.getCertificate("CA"));
		assertTrue(store.isKeyEntry("signingKey"));
		assertArrayEquals("secret".getBytes(), UserOnlineTest.decrypt((PrivateKey) store.getKey("decryptionKey", null), created.getEncryptionCertificate(), "secret".getBytes()));
		store.setCertificateEntry("bob", ca.getCaCertificate());
		// The password argument acts as a command here: after "save" the certificate store file
		// has content, and after "close" getKey no longer returns the signing key.
		store.store(null, "save".toCharArray());
		assertTrue(Files.size(certs) > 0);
		store.store(null, "close".toCharArray());
		assertNull(store.getKey("signingKey", null));

		ByteArrayOutputStream pkcs12 = new ByteArrayOutputStream();
		// A second user written as PKCS#12 instead of a profile, so that both file kinds can be
		// loaded directly below.
		User bob = create("8002", "CN=Bob,O=Solrator,C=CA", new PKCS12Writer(pkcs12, 2, 2000));
		for (byte[] file : new byte[][] { pkcs12.toByteArray(), profile }) {
			store = KeyStore.getInstance("Entrust", "Entrust");
			store.load(new ByteArrayInputStream(file), password.toCharArray());
			// A reference comparison picks the expected user, because the loop yields the static
			// profile array itself.
			User user = file == profile ? created : bob;
			assertEquals(user.getVerificationCertificate(), store.getCertificate("verificationCertificate"));
			assertEquals(user.getEncryptionCertificate(), store.getCertificate("encryptionCertificate"));
			assertNotNull(store.getKey("signingKey", null));
		}
		// an INI naming the PKCS#12 file loads it; moved to a copy of the file, the INI's MAC no longer holds
		Path p12 = Files.write(dir.resolve("bob.p12"), pkcs12.toByteArray());
		Files.copy(p12, dir.resolve("copy.p12"));
		ByteArrayOutputStream p12Ini = new ByteArrayOutputStream();
		// This INI is protected by the password rather than by a UAL path, so load must be given
		// the password.
		new KSIniFileCreator(p12.toString()).store(p12Ini, new SecureStringBuffer(password));
		store = KeyStore.getInstance("Entrust", "Entrust");
		store.load(new ByteArrayInputStream(p12Ini.toByteArray()), password.toCharArray());
		assertEquals(bob.getVerificationCertificate(), store.getCertificate("verificationCertificate"));
		// copy.p12 has the same bytes as bob.p12, so the IOException can come only from the
		// changed file name inside the INI.
		byte[] moved = p12Ini.toString(StandardCharsets.ISO_8859_1).replace("bob.p12", "copy.p12").getBytes(StandardCharsets.ISO_8859_1);
		assertThrows(IOException.class, () -> KeyStore.getInstance("Entrust", "Entrust").load(new ByteArrayInputStream(moved), password.toCharArray()));
	}
}
