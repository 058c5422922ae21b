/*
 * Runs CMP user creation against a local CA through a servlet hosted in Jetty, over plain HTTP and
 * over HTTPS with and without client certificates. A relay socket sits between the servlet and the
 * CA, and the shared counter open tracks how many servlet-to-CA connections are live. This lets
 * the tests check that ending a session closes those connections. Setup order matters: the CA
 * starts first, then the relay, then the server key store and the trust store properties. Jetty
 * starts last and is pointed at the relay's port instead of the CA's.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.HttpManagerClient;
import com.solrator.toolkit.util.HttpsManagerClient;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import iaik.asn1.structures.Name;
import iaik.security.ssl.SSLCounter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ca.CertificationAuthority;
import stubs.jetty.ManagerServletHost;

/**
 * The CMP client creates users on the stand-in CA through HttpManagerServlet in Jetty, over HTTP and
 * HTTPS. The servlet reaches the CA through a relay that counts the servlet's open CA connections.
 */
class CmpOverHttpTest {

	/**
	 * Static so that the CA's files and the key store share one directory for the whole class.
	 */
	@TempDir
	static File dir;
	static CertificationAuthority ca;
	static ServerSocket relay;
	static int caPort;
	/**
	 * Raised for each relayed connection and lowered when the servlet side's pump ends; it is
	 * touched by several threads, hence atomic.
	 */
	static final AtomicInteger open = new AtomicInteger();
	static Server jetty;
	static String http, https;

	@BeforeAll
	static void start() throws Exception {
		Initializer.getInstance().setProviders(1);
		ca = new CertificationAuthority(new File(dir, "ca"));
		caPort = ca.start(0);
		// Port 0 lets the system choose a port; the relay listens only on the loopback address,
		// with a backlog of 50.
		relay = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(CmpOverHttpTest::relay);
		// A daemon thread, so an accept that is still blocked never keeps the JVM alive after the
		// tests.
		acceptor.setDaemon(true);
		acceptor.start();

		// The server's key store: its own self-signed certificate, and the CA of client certificates
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair server = generator.generateKeyPair();
		long now = System.currentTimeMillis();
		X509Certificate serverCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name("CN=127.0.0.1"), BigInteger.ONE, new Date(now - 60000), new Date(now + 86400000L),
				new X500Name("CN=127.0.0.1"), server.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(server.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", server.getPrivate(), "secret".toCharArray(), new Certificate[] { serverCert });
		// The server certificate is also stored as a trusted entry, so the same file serves the
		// clients as their trust store; the CA certificate is there for client certificates it
		// issued.
		store.setCertificateEntry("server-trusted", serverCert);
		store.setCertificateEntry("ca", ca.getCaCertificate());
		File p12 = new File(dir, "server.p12");
		try (OutputStream out = new FileOutputStream(p12)) {
			store.store(out, "secret".toCharArray());
		}
		// The HTTPS clients' default ChainVerifier trusts what the JDK's default trust store holds
		System.setProperty("javax.net.ssl.trustStore", p12.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");

		jetty = ManagerServletHost.start("127.0.0.1", relay.getLocalPort(), 0, 0, p12.getPath(), "secret");
		// The URLs take connector 0 as HTTP and connector 1 as HTTPS, each on the port the
		// connector actually bound.
		http = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + ManagerServletHost.PATH;
		https = "https://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[1]).getLocalPort() + ManagerServletHost.PATH;
	}

	@AfterAll
	static void stop() throws Exception {
		// Shutdown runs in the reverse order of start-up, and clearing the properties leaves later
		// tests with the JDK's default trust store.
		jetty.stop();
		relay.close();
		ca.close();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	@Test
	void createsAUserOverHttpAndEndingTheSessionClosesTheServletsCaConnection() throws Exception {
		HttpManagerClient client = new HttpManagerClient(http, 80, "CA");
		// with nothing pending the servlet answers No Content, which is no reply
		client.beginNewSession();
		// For that empty answer, readPKIXCMPResponse must return null rather than throw.
		assertNull(client.readPKIXCMPResponse(true));
		// createUser returns the key infos with the signing one first.
		CmpSigningKeyInfo signing = (CmpSigningKeyInfo) createUser(client, "3001", "CN=Http,O=Solrator,C=CA").get(0);
		// the CA takes the new signing key only once the confirmation, sent with ENDSESSION, has reached it
		iaik.x509.X509Certificate cert = signing.getCertificate();
		// A session started with the new signing key, a verifier for the CA certificate, and the
		// certificate's subject and issuer names sends the confirmation. Every relayed CA
		// connection must then close.
		new BasicEntrustPKIXCMPv1(client).startInitializedSession(signing, new CertVerifier(new iaik.x509.X509Certificate(
				ca.getCaCertificate().getEncoded()), null, null), (Name) cert.getSubjectDN(), (Name) cert.getIssuerDN(), null);
		assertAllCaConnectionsClosed();
	}

	@Test
	void createsUsersOverHttpsWithAndWithoutClientCredentials() throws Exception {
		List<Object> handshakes = new CopyOnWriteArrayList<>();
		// Records every handshake code the SSL counter reports. Without client credentials code 6
		// must appear and 5 must not; with them, the reverse.
		Observer observer = (counter, code) -> handshakes.add(code);
		SSLCounter.getInstance().addObserver(observer);
		try {
			List keyInfos = createUser(new HttpsManagerClient(https, 443, "CA"), "4001", "CN=Https,O=Solrator,C=CA");
			assertTrue(handshakes.contains(6) && !handshakes.contains(5), handshakes.toString());

			// the new user's signing credentials authenticate the next client
			CmpSigningKeyInfo signing = (CmpSigningKeyInfo) keyInfos.get(0);
			HttpsManagerClient client = new HttpsManagerClient(https, 443, "CA");
			// The client presents the new user's signing certificate and key, with the CA
			// certificate as its chain.
			client.setClientCredentials(signing.getCertificate(), ca.getCaCertificate(), signing.getKey());
			// Cleared so that only the handshakes for the second user are counted.
			handshakes.clear();
			createUser(client, "4002", "CN=Https Mutual,O=Solrator,C=CA");
			assertTrue(handshakes.contains(5) && !handshakes.contains(6), handshakes.toString());
			assertAllCaConnectionsClosed();
		} finally {
			SSLCounter.getInstance().deleteObserver(observer);
		}
	}

	/**
	 * ir and its confirmation through the given transport; the signing and encryption
	 * certificates are the CA's for the user's name.
	 */
	private static List createUser(ManagerTransport transport, String refNum, String dn) throws Exception {
		ca.addUser(refNum, "AUTH-" + refNum, dn);
		EntrustPKIXCMPv1 session = EntrustPKIXCMPv1.createSession(transport, new SecureStringBuffer(refNum),
				new SecureStringBuffer("AUTH-" + refNum));
		session.performInitialization();
		List keyInfos = session.getPendingKeyInfos();
		session.sendConfirmation();
		assertEquals(2, keyInfos.size());
		for (Object info : keyInfos) {
			iaik.x509.X509Certificate cert = ((CmpSigningKeyInfo) info).getCertificate();
			cert.verify(ca.getCaCertificate().getPublicKey());
			// getName gives the RFC 2253 form, which matches the DN strings used here exactly as
			// written.
			assertEquals(dn, cert.getSubjectX500Principal().getName());
		}
		return keyInfos;
	}

	private static void assertAllCaConnectionsClosed() throws InterruptedException {
		// Waits up to about ten seconds, 100 rounds of 100 ms, for the pump threads to notice the
		// close.
		for (int i = 0; i < 100 && open.get() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, open.get());
	}

	private static void relay() {
		// Each accepted servlet connection gets its own CA connection and two pump threads. An
		// IOException, such as the one from closing the relay in stop, ends the loop.
		while (!relay.isClosed()) {
			try {
				Socket servlet = relay.accept();
				Socket toCa = new Socket("127.0.0.1", caPort);
				// The connection is counted as soon as both sockets exist.
				open.incrementAndGet();
				pump(toCa, servlet, false);
				// Only the servlet-to-CA pump lowers the counter when it ends, so each connection
				// is counted down once, not twice.
				pump(servlet, toCa, true);
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Copies until either side ends, then closes both; the servlet's side counts the connection closed. */
	private static void pump(Socket from, Socket to, boolean counts) {
		Thread t = new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// ended
			}
			// Either direction ending closes both sockets, which also ends the other pump's
			// blocked read.
			try {
				from.close();
				to.close();
			} catch (IOException e) {
				// closed
			}
			// The counter drops after both closes, whether the copy ended normally or with an
			// exception.
			if (counts)
				open.decrementAndGet();
		});
		t.setDaemon(true);
		t.start();
	}
}
