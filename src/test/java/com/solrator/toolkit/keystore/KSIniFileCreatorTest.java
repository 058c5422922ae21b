/*
 * Writes a keystore ini naming a certificate store, a directory server and an authority, protects
 * it with a password, and reads it back through the reading constructor. It then checks that a
 * wrong password or an edited value, including the path of a PKCS#12 credential store, makes
 * reading fail with an IOException.
 */
package com.solrator.toolkit.keystore;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KSIniFileCreatorTest {

	@TempDir
	Path dir;

	@Test
	void anIniReadsBackWithItsPasswordAndItsMacDetectsAChangedValue() throws Exception {
		SecureStringBuffer password = new SecureStringBuffer("Passw0rd-1");
		KSIniFileCreator creator = new KSIniFileCreator(dir.resolve("alice.epf").toString());
		String certs = dir.resolve("certs.p12").toString();
		creator.addWriteCertificateStore(certs, new SecureStringBuffer("Store-Passw0rd"));
		creator.setLdap("127.0.0.1", 389);
		creator.setAuthority("127.0.0.1", 829);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same password must be given to the reading constructor below.
		creator.store(out, password);

		KSIniFileCreator read = new KSIniFileCreator(new ByteArrayInputStream(out.toByteArray()), password);
		assertArrayEquals(new String[] { certs }, read.getWriteCertificateStores());
		// No read store was added, so the getter returns null rather than an empty array.
		assertNull(read.getReadCertificateStores());
		assertEquals("127.0.0.1", read.getLdapAddress());
		assertEquals(389, read.getLdapPort());
		assertEquals("127.0.0.1", read.getAuthorityAddress());
		assertEquals(829, read.getAuthorityPort());
		// No algorithm was set, so the stored file reports ALG_STRING_CAST.
		assertEquals(KSIniFileCreator.ALG_STRING_CAST, read.getProtectionAlgorithm());

		assertThrows(IOException.class, () -> new KSIniFileCreator(new ByteArrayInputStream(out.toByteArray()), new SecureStringBuffer("Wrong-Passw0rd")));
		// ISO-8859-1 maps each byte to one character and back, so only the "+389" text changes to
		// "+390"; the stored MAC then no longer matches and the corrupt-file message is thrown.
		byte[] changed = out.toString(StandardCharsets.ISO_8859_1).replace("+389", "+390").getBytes(StandardCharsets.ISO_8859_1);
		IOException e = assertThrows(IOException.class, () -> new KSIniFileCreator(new ByteArrayInputStream(changed), password));
		assertEquals("The KeyStore-Ini-File is corrupt!", e.getMessage());

		// the path of a PKCS#12 credential store is under the MAC too
		ByteArrayOutputStream pkcs12 = new ByteArrayOutputStream();
		// This ini has only a PKCS#12 store path; renaming it in the text must also fail the
		// check.
		new KSIniFileCreator(dir.resolve("alice.p12").toString()).store(pkcs12, password);
		byte[] moved = pkcs12.toString(StandardCharsets.ISO_8859_1).replace("alice.p12", "other.p12").getBytes(StandardCharsets.ISO_8859_1);
		assertThrows(IOException.class, () -> new KSIniFileCreator(new ByteArrayInputStream(moved), password));
	}
}
