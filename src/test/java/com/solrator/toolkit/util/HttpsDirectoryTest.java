/*
 * Builds a small PKI, an in-memory LDAP directory holding a user certificate and a CA certificate,
 * and a PKCS#12 key store for the HTTPS directory gateway. It then checks HttpsDirectoryClient and
 * its users against that gateway. Setup runs once in start(), which fills the static certificates,
 * key store path and LDAP URL that every test shares, and stop() undoes the trust-store system
 * properties. Each test starts its own gateway and stops it in finally. The tests cover direct
 * reads, chain validation by a logged-in user, and the local LDAP front end HttpsLdapServer
 * queried through JNDI.
 */
package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.security.provider.Initializer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Hashtable;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.directory.DirectoryGateway;

/**
 * HttpsDirectoryClient reads an in-memory LDAP directory through the stand-in HTTPS directory gateway,
 * for itself, for a logged in user and for the local LDAP front end HttpsLdapServer.
 */
class HttpsDirectoryTest {

	@TempDir
	static File dir;
	static KeyPair aliceKeys;
	static X509Certificate ca, alice, aliceEncryption, dirCa, bob;
	static InMemoryDirectoryServer ldap;
	static String p12, ldapUrl;
	static byte[] pkcs12;

	static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	static X509Certificate cert(String subject, KeyPair keys, String issuer, KeyPair issuerKeys, int usage) throws Exception {
		// A serial taken from nanoTime keeps serials distinct, and validity runs from one minute
		// ago to one day ahead.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Principal(subject),
				keys.getPublic());
		// Zero usage leaves out the key usage extension, as for the gateway's server certificate.
		if (usage != 0)
			b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		// CA usage also marks the certificate as a CA through basic constraints.
		if ((usage & KeyUsage.keyCertSign) != 0)
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		// The certificate is re-encoded as an IAIK certificate, the type the toolkit's stores and
		// clients take.
		return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())).getEncoded());
	}

	/** An in-memory directory; with a bind password Alice may bind to it. */
	static InMemoryDirectoryServer directory(String base, String... alicePassword) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		// A null schema turns off schema checking, so entries may use attributes such as
		// userCertificate;binary freely.
		config.setSchema(null);
		if (alicePassword.length > 0)
			config.addAdditionalBindCredentials("CN=Alice,O=Test", alicePassword[0]);
		// Port 0 lets the system choose a free port, which getListenPort() reads back.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.startListening();
		// The base entry must exist before the entries below it are added.
		server.add(new Entry(base, new com.unboundid.ldap.sdk.Attribute("objectClass", "organization")));
		return server;
	}

	@BeforeAll
	static void start() throws Exception {
		Initializer.getInstance().setProviders(1);
		KeyPair caKeys = keys(), dirCaKeys = keys(), encryptionKeys = keys();
		aliceKeys = keys();
		// Both CAs sign certificates and CRLs, while each end entity gets one usage.
		int caUsage = KeyUsage.keyCertSign | KeyUsage.cRLSign;
		ca = cert("CN=Test CA,O=Test", caKeys, "CN=Test CA,O=Test", caKeys, caUsage);
		alice = cert("CN=Alice,O=Test", aliceKeys, "CN=Test CA,O=Test", caKeys, KeyUsage.digitalSignature);
		aliceEncryption = cert("CN=Alice,O=Test", encryptionKeys, "CN=Test CA,O=Test", caKeys, KeyUsage.keyEncipherment);
		dirCa = cert("CN=Directory CA,O=Test", dirCaKeys, "CN=Test CA,O=Test", caKeys, caUsage);
		// bob chains to ca through dirCa, but the user's PKCS#12 file holds only ca.
		bob = cert("CN=Bob,O=Test", keys(), "CN=Directory CA,O=Test", dirCaKeys, KeyUsage.digitalSignature);
		ldap = directory("o=Test");
		Entry entry = new Entry("cn=Alice,o=Test");
		entry.addAttribute("objectClass", "person");
		entry.addAttribute("userCertificate;binary", alice.getEncoded());
		ldap.add(entry);
		// the Directory CA's certificate is only in the directory
		entry = new Entry("cn=Directory CA,o=Test");
		entry.addAttribute("objectClass", "certificationAuthority");
		entry.addAttribute("cACertificate;binary", dirCa.getEncoded());
		ldap.add(entry);
		ldapUrl = "ldap://127.0.0.1:" + ldap.getListenPort();

		// Alice's PKCS#12 file: her signing and encryption keys, each with its chain
		KeyStore user = KeyStore.getInstance("PKCS12", "SUN");
		user.load(null, null);
		// Both entries share the file password that login() later supplies.
		user.setKeyEntry("signing", aliceKeys.getPrivate(), "Passw0rd-1".toCharArray(), new Certificate[] { alice, ca });
		user.setKeyEntry("encryption", encryptionKeys.getPrivate(), "Passw0rd-1".toCharArray(), new Certificate[] { aliceEncryption, ca });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		user.store(bytes, "Passw0rd-1".toCharArray());
		pkcs12 = bytes.toByteArray();

		// The gateway's key store: its own certificate, which the clients trust, and the CA of client certificates
		KeyPair serverKeys = keys();
		X509Certificate server = cert("CN=127.0.0.1", serverKeys, "CN=127.0.0.1", serverKeys, 0);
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
		// Clearing the properties keeps this trust store out of later test classes in the same
		// JVM.
		ldap.shutDown(true);
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	@Test
	void readsCertificatesMissingEntriesAndAStoppedGatewayAndAuthenticatesTheClient() throws Exception {
		// The last argument is false here; the gateway below, built with true, rejects clients
		// that have no credentials.
		DirectoryGateway gateway = new DirectoryGateway(ldapUrl, 0, p12, "secret", false);
		HttpsDirectoryClient client = new HttpsDirectoryClient("127.0.0.1", gateway.getPort());
		assertTrue(client.isAvailable());
		byte[][] values = client.getAttr("CN=Alice,O=Test", "userCertificate");
		assertEquals(1, values.length);
		assertArrayEquals(alice.getEncoded(), values[0]);
		// A missing entry surfaces as JNDI's NameNotFoundException.
		assertThrows(NameNotFoundException.class, () -> client.getAttr("CN=Bob,O=Test", "userCertificate"));
		gateway.stop();
		// After the gateway stops, isAvailable reports false rather than throwing.
		assertFalse(client.isAvailable());

		gateway = new DirectoryGateway(ldapUrl, 0, p12, "secret", true);
		try {
			// This form takes a full https URL; the 443 beside it differs from the port in the
			// URL, yet the reads still reach the gateway.
			HttpsDirectoryClient authenticated = new HttpsDirectoryClient("https://127.0.0.1:" + gateway.getPort() + "/", 443);
			// Without client credentials the read against this gateway fails as
			// CommunicationException.
			assertThrows(CommunicationException.class, () -> authenticated.getAttr("CN=Alice,O=Test", "userCertificate"));
			// Certificate, issuer and private key; after this the same client object is let
			// through.
			authenticated.setClientCredentials(alice, ca, aliceKeys.getPrivate());
			assertArrayEquals(alice.getEncoded(), authenticated.getAttr("CN=Alice,O=Test", "userCertificate")[0]);
		} finally {
			gateway.stop();
		}
	}

	/** Alice, logged in from her PKCS#12 file, with the HTTPS directory, which requires client authentication. */
	static User login(DirectoryGateway gateway) throws Exception {
		User user = new User();
		// Only the HTTPS directory is set, and the second connection is null.
		user.setConnections(new HttpsDirectoryClient("127.0.0.1", gateway.getPort()), null);
		// The file is unlocked with its password; the client set above has no credentials of its
		// own.
		user.login(new PKCS12Reader(new ByteArrayInputStream(pkcs12)), new SecureStringBuffer("Passw0rd-1"));
		return user;
	}

	@Test
	void userValidatesACertificateWhoseCaIsOnlyInTheDirectory() throws Exception {
		DirectoryGateway gateway = new DirectoryGateway(ldapUrl, 0, p12, "secret", true);
		try {
			// Validation must fetch dirCa from the directory and return the chain root first: ca,
			// dirCa, bob.
			assertArrayEquals(new X509Certificate[] { ca, dirCa, bob }, login(gateway).getCertificateStore().validate(bob));
		} finally {
			gateway.stop();
		}
	}

	static byte[] search(int port, String dn) throws Exception {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + port);
		// Tells JNDI to return userCertificate as byte[] rather than as a String.
		env.put("java.naming.ldap.attributes.binary", "userCertificate");
		InitialDirContext context = new InitialDirContext(env);
		try {
			// Reads the first value of the single requested attribute.
			return (byte[]) context.getAttributes(dn, new String[] { "userCertificate" }).get("userCertificate").get();
		} finally {
			context.close();
		}
	}

	@Test
	void localLdapServerAnswersFromTheHttpsDirectoryAndFromAnActiveDirectory() throws Exception {
		DirectoryGateway gateway = new DirectoryGateway(ldapUrl, 0, p12, "secret", true);
		InMemoryDirectoryServer ad = directory("o=Test", "ad-password");
		int port;
		// Binding port 0 learns a free port, which is released at once for HttpsLdapServer.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		try {
			User user = login(gateway);
			HttpsLdapServer server = new HttpsLdapServer("127.0.0.1:" + port, user);
			// a directory without client credentials: the server gives it the user's
			server.setDirectory(new HttpsDirectoryClient("127.0.0.1", gateway.getPort()));
			// start() keeps serving until stop(), so it runs on its own thread.
			Thread thread = new Thread(server::start);
			thread.start();
			// Before an Active Directory is set, the answer comes from the HTTPS directory and is
			// the signing certificate.
			assertArrayEquals(alice.getEncoded(), search(port, "cn=Alice,o=Test"));

			Entry entry = new Entry("cn=Alice,o=Test");
			entry.addAttribute("objectClass", "person");
			// The Active Directory entry holds a different certificate, so each answer shows which
			// source served it.
			entry.addAttribute("userCertificate", aliceEncryption.getEncoded());
			ad.add(entry);
			// A wrong bind password makes initActiveDirectory fail with AuthenticationException.
			assertThrows(AuthenticationException.class, () -> server.initActiveDirectory("127.0.0.1",
					Integer.toString(ad.getListenPort()), new SecureStringBuffer("wrong")));
			server.initActiveDirectory("127.0.0.1", Integer.toString(ad.getListenPort()), new SecureStringBuffer("ad-password"));
			// With the Active Directory set, the same search now returns its certificate.
			assertArrayEquals(aliceEncryption.getEncoded(), search(port, "cn=Alice,o=Test"));

			server.stop();
			// Waits up to ten seconds, by which time the thread must have left start().
			thread.join(10000);
			assertFalse(thread.isAlive());
		} finally {
			ad.shutDown(true);
			gateway.stop();
		}
	}
}
