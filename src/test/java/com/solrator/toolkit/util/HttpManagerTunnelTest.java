package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.*;

import iaik.security.ssl.SSLCounter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.jetty.ManagerServletHost;

/**
 * The tunnel: frames written to HttpManagerClient / HttpsManagerClient go through HttpManagerServlet in
 * Jetty to a TCP peer that speaks the manager framing; the peer's reply comes back.
 */
class HttpManagerTunnelTest {

	@TempDir
	static File dir;
	static ServerSocket peer;
	/** "closed N" when the peer's connection N ends. */
	static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	static Server jetty;
	static String http, https;
	static X509Certificate caCert, clientCert;
	static PrivateKey clientKey;

	@BeforeAll
	static void start() throws Exception {
		peer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(HttpManagerTunnelTest::serve);
		acceptor.setDaemon(true);
		acceptor.start();

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair ca = generator.generateKeyPair(), server = generator.generateKeyPair(), client = generator.generateKeyPair();
		caCert = certificate("CN=Test CA", ca.getPublic(), "CN=Test CA", ca.getPrivate(), true);
		X509Certificate serverCert = certificate("CN=127.0.0.1", server.getPublic(), "CN=Test CA", ca.getPrivate(), false);
		clientCert = certificate("CN=Client", client.getPublic(), "CN=Test CA", ca.getPrivate(), false);
		clientKey = client.getPrivate();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", server.getPrivate(), "secret".toCharArray(), new Certificate[] { serverCert, caCert });
		store.setCertificateEntry("ca", caCert);
		File p12 = new File(dir, "server.p12");
		try (OutputStream out = new FileOutputStream(p12)) {
			store.store(out, "secret".toCharArray());
		}
		// The clients' default ChainVerifier trusts what the JDK's default trust store holds
		System.setProperty("javax.net.ssl.trustStore", p12.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");

		jetty = ManagerServletHost.start("127.0.0.1", peer.getLocalPort(), 0, 0, p12.getPath(), "secret");
		http = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + ManagerServletHost.PATH;
		https = "https://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[1]).getLocalPort() + ManagerServletHost.PATH;
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		peer.close();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	@Test
	void framesGoThroughTheServletToTheManagerAndEndSessionClosesItsConnection() throws Exception {
		HttpManagerClient client = new HttpManagerClient(http, 80, "CA");
		roundTrips(client);
	}

	@Test
	void framesGoOverHttpsWithAndWithoutClientCredentials() throws Exception {
		List<Object> handshakes = new CopyOnWriteArrayList<>();
		Observer observer = (counter, code) -> handshakes.add(code);
		SSLCounter.getInstance().addObserver(observer);
		try {
			roundTrips(new HttpsManagerClient(https, 443, "CA"));
			assertTrue(handshakes.contains(6) && !handshakes.contains(5), handshakes.toString());
			handshakes.clear();
			HttpsManagerClient withCredentials = new HttpsManagerClient(https, 443, "CA");
			withCredentials.setClientCredentials(clientCert, caCert, clientKey);
			roundTrips(withCredentials);
			assertTrue(handshakes.contains(5) && !handshakes.contains(6), handshakes.toString());
		} finally {
			SSLCounter.getInstance().deleteObserver(observer);
		}
	}

	@Test
	void errorAnswersAndMissingRepliesAreReportedAsErrorsNotReplies() throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(http + "?request=RESET&response=READ&protocol=PKIXCMP").openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.getOutputStream().write("AAAAAgAA".getBytes(StandardCharsets.US_ASCII));
		assertEquals(400, post.getResponseCode());

		HttpManagerClient wrongPath = new HttpManagerClient(http + "/nothing", 80, "CA");
		wrongPath.beginNewSession();
		frame(wrongPath.getOutputStream(), "hello");
		GeneralSecurityException e = assertThrows(GeneralSecurityException.class, () -> wrongPath.readPKIXCMPResponse(true));
		assertTrue(e.getMessage().contains("404"), e.getMessage());

		// The manager drops the connection without a reply
		HttpsManagerClient client = new HttpsManagerClient(https, 443, "CA");
		client.beginNewSession();
		frame(client.getOutputStream(), "drop");
		assertThrows(GeneralSecurityException.class, () -> client.readPKIXCMPResponse(true));
		client.endSession();
	}

	/** Two round trips on one manager connection, then ENDSESSION closes that connection. */
	private static void roundTrips(ManagerTransport client) throws Exception {
		client.beginNewSession();
		frame(client.getOutputStream(), "first");
		String first = new String(client.readPKIXCMPResponse(true), StandardCharsets.UTF_8);
		assertTrue(first.matches("\\d+:first"), first);
		String connection = first.substring(0, first.indexOf(':'));
		frame(client.getOutputStream(), "second");
		assertEquals(connection + ":second", new String(client.readPKIXCMPResponse(true), StandardCharsets.UTF_8));
		events.clear();
		client.endSession();
		assertEquals("closed " + connection, events.poll(10, TimeUnit.SECONDS));
	}

	private static void frame(OutputStream out, String text) throws Exception {
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(payload.length + 1);
		data.write(0);
		data.write(payload);
	}

	/** The manager: answers each frame with "N:payload", N numbering its connections. */
	private static void serve() {
		for (int n = 1; !peer.isClosed(); n++) {
			try {
				Socket s = peer.accept();
				int number = n;
				Thread t = new Thread(() -> {
					try (Socket socket = s) {
						DataInputStream in = new DataInputStream(socket.getInputStream());
						DataOutputStream out = new DataOutputStream(socket.getOutputStream());
						while (true) {
							byte[] payload = new byte[in.readInt() - 1];
							in.readUnsignedByte();
							in.readFully(payload);
							if (new String(payload, StandardCharsets.UTF_8).equals("drop"))
								break;
							byte[] reply = (number + ":" + new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
							out.writeInt(reply.length + 1);
							out.write(0);
							out.write(reply);
							out.flush();
						}
					} catch (Exception e) {
						// connection ended
					}
					events.add("closed " + number);
				});
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				return;
			}
		}
	}

	private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca)
			throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), key);
		if (ca)
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}
}
