package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ca.CertificationAuthority;

/** Profiles, unattended login, the KeyStore INI and the JCA KeyStore, for a user created on the stand-in CA. */
class ProfileTest {

	static final String password = "Passw0rd-1";
	@TempDir
	static Path dir;
	static CertificationAuthority ca;
	static InMemoryDirectoryServer directory;
	static User created;
	/** the profile written when the user was created, also in the file dir/alice.epf */
	static byte[] profile;

	@BeforeAll
	static void createUser() throws Exception {
		Initializer.getInstance().setProviders(1);
		ca = new CertificationAuthority(dir.resolve("ca").toFile());
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("O=Solrator,C=CA");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		directory = new InMemoryDirectoryServer(config);
		directory.startListening();
		directory.add(new Entry("O=Solrator,C=CA", new Attribute("objectClass", "organization")));
		directory.add(new Entry("CN=Stand-in CA,O=Solrator,C=CA", new Attribute("objectClass", "certificationAuthority"),
				new Attribute("cACertificate", ca.getCaCertificate().getEncoded())));
		Path ini = dir.resolve("connections.ini");
		Files.writeString(ini, "[Ldap]\nLdapServer=127.0.0.1+" + directory.getListenPort() + "\n[Authority]\nAuthority=127.0.0.1+" + ca.start(0) + "\n");
		ca.addUser("8001", "AUTH-8001", "CN=Alice,O=Solrator,C=CA");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		created = new User();
		created.setConnections(ini.toString());
		created.setCredentialWriter(new StreamProfileWriter(out, null, 0));
		created.login(new CredentialCreator(new SecureStringBuffer("8001"), new SecureStringBuffer("AUTH-8001")), new SecureStringBuffer(password));
		profile = out.toByteArray();
		Files.write(dir.resolve("alice.epf"), profile);
	}

	@AfterAll
	static void stop() throws Exception {
		ca.close();
		directory.shutDown(true);
	}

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
		assertArrayEquals("secret".getBytes(), UserOnlineTest.decrypt(user.getDecryptionKey(), user.getEncryptionCertificate(), "secret".getBytes()));

		assertThrows(UserBadPasswordException.class, () -> login(profile, "Wrong-Passw0rd"));
		String text = new String(profile, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("&Private Key=") + 40;
		String changed = text.substring(0, at) + (text.charAt(at) == 'A' ? 'B' : 'A') + text.substring(at + 1);
		UserFatalException e = assertThrows(UserFatalException.class, () -> login(changed.getBytes(StandardCharsets.ISO_8859_1), password));
		assertTrue(e.getMessageChain().contains("MAC verification failed"), e.getMessageChain());
	}

	@Test
	void aPasswordChangeRewritesTheProfileThatTheOldPasswordNoLongerOpens() throws Exception {
		User user = new User(dir.resolve("alice.epf").toString(), new SecureStringBuffer(password), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		user.setCredentialWriter(new StreamProfileWriter(out, null, 0));
		user.changePassword(new SecureStringBuffer(password), new SecureStringBuffer("Changed-Passw0rd-2"));
		assertThrows(UserBadPasswordException.class, () -> login(out.toByteArray(), password));
		assertEquals(created.getEncryptionCertificate(), login(out.toByteArray(), "Changed-Passw0rd-2").getEncryptionCertificate());
	}
}
