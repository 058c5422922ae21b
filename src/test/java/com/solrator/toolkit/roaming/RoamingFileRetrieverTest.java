/*
 * Runs a local roaming server with a directory and checks that, in directory mode, the retriever
 * returns the stored roaming profile byte for byte. The ini helper and the single-file profile
 * builder are also reused by the roaming user test.
 */
package com.solrator.toolkit.roaming;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.OCTET_STRING;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.roaming.RoamingServer;

class RoamingFileRetrieverTest {

	/** Every byte value, so a charset round trip would show. */
	static final byte[] PROFILE = new byte[256];
	static {
		// Values 0 to 255, so a profile that went through a charset conversion would differ.
		for (int i = 0; i < 256; i++)
			PROFILE[i] = (byte) i;
	}

	/**
	 * Writes a [Roaming] section with the server host+port and the SSL port; extra is appended
	 * verbatim, so callers can add settings and further sections.
	 */
	static String ini(Path dir, int port, int sslPort, String extra) throws Exception {
		File ini = dir.resolve("roaming.ini").toFile();
		Files.writeString(ini.toPath(), "[Roaming]\nRoamingServer=127.0.0.1+" + port + "\nRoamingSSLPort=" + sslPort + "\n" + extra);
		return ini.getPath();
	}

	static EntrustFiles files(byte[] profile) throws Exception {
		EntrustFiles files = new EntrustFiles();
		// One roaming-profile entry with the REPLACE operation.
		files.addFile(new EntrustFileDesc(EntrustFileContentType.entrustRoamingProfile, EntrustFileOperation.REPLACE, new OCTET_STRING(profile)));
		return files;
	}

	@Test
	void takesTheProfileFromTheDirectoryInDirectoryMode(@TempDir Path dir) throws Exception {
		try (RoamingServer server = new RoamingServer(null)) {
			// The directory's search base and id attribute must match RoamSearchBase and
			// RoamingIDField in the ini below.
			int ldap = server.startDirectory(0, "o=Solrator", "uid");
			int port = server.start(0, 0)[0];
			SecureStringBuffer password = new SecureStringBuffer("Secret-1");
			// The server stores the shared secret derived from the name and password, which the
			// client derives again when it retrieves.
			server.addUser("alice", PakeClient.computeSharedSecret("alice", password).getArray(), "CN=Alice", files(PROFILE));
			RoamingConfiguration config = new RoamingConfiguration(ini(dir, port, 0,
					"FilesFromServer=0\nRoamSearchBase=o=Solrator\nRoamingIDField=uid\n[Ldap]\nLdapServer=127.0.0.1+" + ldap + "\n"));

			// The profile must come back unchanged, all 256 byte values included.
			EntrustFiles files = new RoamingFileRetriever("alice", config).retrieveFiles(password);
			assertArrayEquals(PROFILE, files.getFile(EntrustFileContentType.entrustRoamingProfile).getWholeValue());
		}
	}
}
