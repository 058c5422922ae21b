package com.solrator.toolkit.roaming;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.PKCS12Writer;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ca.CertificationAuthority;
import stubs.roaming.RoamingServer;

class RoamingFileUpdaterTest {

	@Test
	void registersUpdatesAndDeregistersOverTls(@TempDir Path dir) throws Exception {
		Initializer.getInstance().setProviders(1);
		File caFolder = dir.resolve("ca").toFile();
		SecureStringBuffer password = new SecureStringBuffer("Passw0rd-1");
		try (CertificationAuthority ca = new CertificationAuthority(caFolder); RoamingServer server = new RoamingServer(caFolder)) {
			ca.addUser("7001", "AUTH-7001", "CN=Roamer,O=Solrator,C=CA");
			int[] ports = server.start(0, 0);
			String ini = RoamingFileRetrieverTest.ini(dir, ports[0], ports[1], "[Authority]\nAuthority=127.0.0.1+" + ca.start(0) + "\n");
			User user = new User();
			user.setConnections(ini);
			user.setCredentialWriter(new PKCS12Writer(new ByteArrayOutputStream(), 2, 2000));
			user.login(new CredentialCreator(new SecureStringBuffer("7001"), new SecureStringBuffer("AUTH-7001")), password);
			RoamingConfiguration config = new RoamingConfiguration(ini);

			RoamingFileUpdater updater = new RoamingFileUpdater(config, user);
			updater.setPasswordInfo("roamer", password, true);
			updater.update(RoamingFileRetrieverTest.files(RoamingFileRetrieverTest.PROFILE, null));
			assertArrayEquals(RoamingFileRetrieverTest.PROFILE, new RoamingFileRetriever("roamer", config).retrieveFiles(password)
					.getFile(EntrustFileContentType.entrustRoamingProfile).getWholeValue());

			// without the user id the server finds the user by the client certificate
			updater = new RoamingFileUpdater(config, user);
			updater.update(new byte[] { 1, (byte) 0x80 });
			assertArrayEquals(new byte[] { 1, (byte) 0x80 }, new RoamingFileRetriever("roamer", config).retrieveFiles(password)
					.getFile(EntrustFileContentType.entrustRoamingProfile).getWholeValue());

			assertArrayEquals(RoamingFileUpdater.SERVER_VERSION_51, updater.getServerVersion("roamer"));
			updater.deregister("roamer");
			assertThrows(RoamingException.class, () -> new RoamingFileRetriever("roamer", config).retrieveFiles(password));
			assertThrows(RoamingException.class, () -> new RoamingFileUpdater(config, user).update(new byte[] { 2 }));
		}
	}
}
