/*
 * Starts an in-memory LDAP server on loopback and stores one entry whose certificate attribute has
 * a plain value and a value with the binary option. It then checks four things about
 * JNDIDirectory: it reports the server as available, it returns both values for the plain
 * attribute name, it throws NameNotFoundException for a DN that is absent, and it reports the
 * server as unavailable once it has stopped.
 */
package com.solrator.toolkit.x509.directory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import java.net.InetAddress;
import javax.naming.NameNotFoundException;
import org.junit.jupiter.api.Test;

class JNDIDirectoryTest {

	@Test
	void readsAttributeValuesAndNoticesMissingEntriesAndAStoppedServer() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Test");
		// Schema checking is off, so the ;binary attribute option and raw byte values are accepted
		// as stored.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.startListening();
		try {
			server.add(new Entry("o=Test", new com.unboundid.ldap.sdk.Attribute("objectClass", "organization")));
			Entry alice = new Entry("cn=Alice,o=Test");
			alice.addAttribute("objectClass", "person");
			// directories keep certificates under the attribute with the option binary
			alice.addAttribute("userCertificate;binary", new byte[] { 0x30, 1, (byte) 0xff });
			alice.addAttribute("userCertificate", new byte[] { 0x30, 0 });
			server.add(alice);

			JNDIDirectory directory = new JNDIDirectory("127.0.0.1", server.getListenPort());
			assertTrue(directory.isAvailable());
			// The DN is asked for in upper case but stored in lower case; the lookup still finds
			// it, and the one attribute name returns both the plain and the binary-option value.
			byte[][] values = directory.getAttr("CN=Alice,O=Test", "userCertificate");
			assertEquals(2, values.length);
			// The order of returned values is not fixed, so the 3-byte value is picked by its
			// length.
			assertArrayEquals(new byte[] { 0x30, 1, (byte) 0xff }, values[0].length == 3 ? values[0] : values[1]);
			assertThrows(NameNotFoundException.class, () -> directory.getAttr("cn=Bob,o=Test", "userCertificate"));

			// Stopped here, inside the try block, so the next availability check meets a closed
			// port.
			server.shutDown(true);
			assertFalse(directory.isAvailable());
		} finally {
			server.shutDown(true);
		}
	}
}
