package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import iaik.x509.X509Certificate;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.directory.DirectoryGateway;

/**
 * HttpsDirectoryClient reads an in-memory LDAP directory through the stand-in HTTPS directory gateway.
 */
class HttpsDirectoryTest {

	@TempDir
	static File dir;
	static KeyPair caKeys, aliceKeys;
	static X509Certificate ca, alice;
	static InMemoryDirectoryServer ldap;
	static String p12, ldapUrl;

	static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	static X509Certificate cert(String subject, KeyPair keys, String issuer, KeyPair issuerKeys, boolean isCa) throws Exception {
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject),
				keys.getPublic());
		if (isCa)
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())).getEncoded());
	}

	static InMemoryDirectoryServer directory(String base) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.startListening();
		server.add(new Entry(base, new com.unboundid.ldap.sdk.Attribute("objectClass", "organization")));
		return server;
	}

	@BeforeAll
	static void start() throws Exception {
		caKeys = keys();
		aliceKeys = keys();
		ca = cert("CN=Test CA,O=Test", caKeys, "CN=Test CA,O=Test", caKeys, true);
		alice = cert("CN=Alice,O=Test", aliceKeys, "CN=Test CA,O=Test", caKeys, false);
		ldap = directory("o=Test");
		Entry entry = new Entry("cn=Alice,o=Test");
		entry.addAttribute("objectClass", "person");
		entry.addAttribute("userCertificate;binary", alice.getEncoded());
		ldap.add(entry);
		ldapUrl = "ldap://127.0.0.1:" + ldap.getListenPort();

		// The gateway's key store: its own certificate, which the clients trust, and the CA of client certificates
		KeyPair serverKeys = keys();
		X509Certificate server = cert("CN=127.0.0.1", serverKeys, "CN=127.0.0.1", serverKeys, false);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", serverKeys.getPrivate(), "secret".toCharArray(), new Certificate[] { server });
		store.setCertificateEntry("server-trusted", server);
		store.setCertificateEntry("ca", ca);
		p12 = new File(dir, "gateway.p12").getPath();
		try (OutputStream out = new FileOutputStream(p12)) {
			store.store(out, "secret".toCharArray());
		}
		// The HTTPS clients' default ChainVerifier trusts what the JDK's default trust store holds
		System.setProperty("javax.net.ssl.trustStore", p12);
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
	}

	@AfterAll
	static void stop() {
		ldap.shutDown(true);
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	@Test
	void readsCertificatesMissingEntriesAndAStoppedGatewayAndAuthenticatesTheClient() throws Exception {
		DirectoryGateway gateway = new DirectoryGateway(ldapUrl, 0, p12, "secret", false);
		HttpsDirectoryClient client = new HttpsDirectoryClient("127.0.0.1", gateway.getPort());
		assertTrue(client.isAvailable());
		byte[][] values = client.getAttr("CN=Alice,O=Test", "userCertificate");
		assertEquals(1, values.length);
		assertArrayEquals(alice.getEncoded(), values[0]);
		assertThrows(NameNotFoundException.class, () -> client.getAttr("CN=Bob,O=Test", "userCertificate"));
		gateway.stop();
		assertFalse(client.isAvailable());

		gateway = new DirectoryGateway(ldapUrl, 0, p12, "secret", true);
		try {
			HttpsDirectoryClient authenticated = new HttpsDirectoryClient("https://127.0.0.1:" + gateway.getPort() + "/", 443);
			assertThrows(CommunicationException.class, () -> authenticated.getAttr("CN=Alice,O=Test", "userCertificate"));
			authenticated.setClientCredentials(alice, ca, aliceKeys.getPrivate());
			assertArrayEquals(alice.getEncoded(), authenticated.getAttr("CN=Alice,O=Test", "userCertificate")[0]);
		} finally {
			gateway.stop();
		}
	}
}
