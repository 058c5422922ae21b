/*
 * Covers the roaming user's full life cycle against a local CA and a roaming server that share one
 * folder: create, wrong and right login, password change, key update, file upload, registering a
 * copy of the profile, and deregistration. A second test runs SPEKE key-pair generation on four
 * threads, each with its own parameters, while the FIPS property is on. It then checks that the
 * security engine still allows cryptographic operations.
 */
package com.solrator.toolkit.roaming;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.StreamProfileReader;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.roaming.speke.SPEKEKeyPairGenerator;
import com.solrator.toolkit.roaming.speke.SPEKEParameterSpec;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.OCTET_STRING;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ca.CertificationAuthority;
import stubs.roaming.RoamingServer;

class RoamingUserTest {

	static SecureStringBuffer pwd(String s) {
		return new SecureStringBuffer(s);
	}

	static User profileUser(byte[] profile, String password) throws Exception {
		User user = new User();
		user.login(new StreamProfileReader(new ByteArrayInputStream(profile)), pwd(password));
		return user;
	}

	@Test
	void createsLogsInUpdatesRegistersAndDeregisters(@TempDir Path dir) throws Exception {
		File caFolder = dir.resolve("ca").toFile();
		// Both resources use the same folder and are closed by try-with-resources even if an
		// assertion fails.
		try (CertificationAuthority ca = new CertificationAuthority(caFolder); RoamingServer server = new RoamingServer(caFolder)) {
			ca.addUser("8001", "AUTH-8001", "CN=Roaming User,O=Solrator,C=CA");
			// ports[0] is the roaming port and ports[1] the SSL port, written into the ini in that
			// order.
			int[] ports = server.start(0, 0);
			String ini = RoamingFileRetrieverTest.ini(dir, ports[0], ports[1], "[Authority]\nAuthority=127.0.0.1+" + ca.start(0)
					+ "\n[Ldap]\nLdapServer=127.0.0.1+" + ca.startDirectory(0) + "\n");
			RoamingUser roamer = new RoamingUser(ini);
			roamer.create("roamer", pwd("Passw0rd-1"), new CredentialCreator(pwd("8001"), pwd("AUTH-8001")));

			// A wrong password on a fresh RoamingUser fails with UserBadPasswordException.
			assertThrows(UserBadPasswordException.class, () -> new RoamingUser(ini).login("roamer", pwd("Passw0rd-2")));
			roamer.login("roamer", pwd("Passw0rd-1"));
			assertTrue(roamer.isLoggedIn());
			// The downloaded profile bytes open as an ordinary User, which gives the signing
			// certificate for later comparison.
			X509Certificate created = profileUser(roamer.getProfile(), "Passw0rd-1").getVerificationCertificate();

			// The later login must use the new password, and it must see the new signing
			// certificate and the uploaded PAB.
			roamer.changePassword(pwd("Passw0rd-1"), pwd("Passw0rd-2"));
			assertTrue(roamer.updateSigningKeys());
			EntrustFiles pab = new EntrustFiles();
			pab.addFile(new EntrustFileDesc(EntrustFileContentType.entrustRoamingPAB, EntrustFileOperation.REPLACE, new OCTET_STRING(new byte[] { 7 })));
			roamer.update(pab);
			// the stand-in CA's certificates carry no certificate policies, so no privilege
			assertThrows(RoamingException.class, () -> roamer.updateAnother("other", pab));
			roamer.logout();
			roamer.login("roamer", pwd("Passw0rd-2"));
			// The profile stored after the update holds a different signing certificate from the
			// one created.
			assertNotEquals(created, profileUser(roamer.getProfile(), "Passw0rd-2").getVerificationCertificate());
			assertArrayEquals(new byte[] { 7 }, roamer.getRequestedFiles().getFile(EntrustFileContentType.entrustRoamingPAB).getWholeValue());

			Path epf = dir.resolve("copy.epf");
			Files.write(epf, roamer.getProfile());
			// A copy of the profile is registered under a second name and can log in with the same
			// password.
			new RoamingUser(ini).register(epf.toString(), "copy", pwd("Passw0rd-2"));
			new RoamingUser(ini).login("copy", pwd("Passw0rd-2"));

			assertArrayEquals(RoamingFileUpdater.SERVER_VERSION_51, roamer.getServerVersion("roamer"));
			roamer.deregister();
			// After deregistration, logging in as the original name fails.
			assertThrows(RoamingException.class, () -> new RoamingUser(ini).login("roamer", pwd("Passw0rd-2")));
		}
	}

	@Test
	void spekeGeneratorsOfThreadsWithTheirOwnParametersPassTheFipsPairwiseTest() throws Exception {
		// The FIPS property is set before any generator exists and is cleared in finally, so later
		// tests run without it.
		System.setProperty("com.solrator.toolkit.fips", "true");
		try {
			AtomicReference<Throwable> failure = new AtomicReference<>();
			Thread[] threads = new Thread[4];
			for (int t = 0; t < threads.length; t++) {
				// Each thread gets its own parameter value, 1000 to 1003.
				SPEKEParameterSpec spec = new SPEKEParameterSpec(BigInteger.valueOf(1000 + t));
				threads[t] = new Thread(() -> {
					try {
						for (int i = 0; i < 50; i++) {
							SPEKEKeyPairGenerator generator = new SPEKEKeyPairGenerator();
							generator.initialize(spec);
							generator.generateKeyPair();
						}
					} catch (Throwable e) {
						// Only the first failure from any thread is kept; later ones are dropped.
						failure.compareAndSet(null, e);
					}
				});
				threads[t].start();
			}
			for (Thread thread : threads)
				thread.join();
			assertNull(failure.get());
			// Throws if any generation put the security engine into a state that blocks
			// cryptographic operations.
			SecurityEngine.assertCryptoOperationsAllowed();
		} finally {
			System.clearProperty("com.solrator.toolkit.fips");
		}
	}
}
