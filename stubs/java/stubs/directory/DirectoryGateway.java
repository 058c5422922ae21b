// Stand-in for the HTTPS directory gateway that com.solrator.toolkit.util.HttpsDirectoryClient reads
// from: answers "GET ?dn=<entry>&attr=<attribute>" (the protocol of util.HttpDirectoryClient) with the
// attribute's values, Base64, one a line, or 404 when there is no such entry, read from an LDAP
// directory (any ldap:// URL, or UnboundID's in-memory server loaded from an LDIF file). HTTPS by the
// JDK's HTTP server; the client certificate is asked for, or required.
package stubs.directory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldif.LDIFReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class DirectoryGateway {

	private final HttpsServer server;
	private final LDAPURL directory;

	/**
	 * Starts the gateway on 127.0.0.1.
	 *
	 * @param ldapUrl the directory, ldap://host:port
	 * @param port the HTTPS port (0: a free one)
	 * @param keyStore a PKCS#12 file: its key entry is the gateway's; its trusted certificates are the
	 *        CAs of client certificates
	 * @param needClientAuth whether a client certificate is required (else it is only asked for)
	 */
	public DirectoryGateway(String ldapUrl, int port, String keyStore, String password, boolean needClientAuth)
			throws Exception {
		directory = new LDAPURL(ldapUrl);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls) {
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				if (needClientAuth)
					parameters.setNeedClientAuth(true);
				else
					parameters.setWantClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		server.createContext("/", this::answer);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String dn = query.get("dn"), attr = query.get("attr");
		int status = 200;
		StringBuilder body = new StringBuilder();
		if (dn == null || attr == null) {
			status = 400;
		} else {
			try (LDAPConnection connection = new LDAPConnection(directory.getHost(), directory.getPort())) {
				Entry entry = connection.getEntry(dn, attr);
				if (entry == null)
					status = 404;
				else {
					// the values of the attribute with any options (userCertificate;binary)
					for (Attribute a : entry.getAttributes()) {
						if (a.getBaseName().equalsIgnoreCase(attr)) {
							for (byte[] value : a.getValueByteArrays())
								body.append(Base64.getEncoder().encodeToString(value)).append("\r\n");
						}
					}
				}
			} catch (LDAPException e) {
				status = 502;
				body.append(e.getMessage()).append("\r\n");
			}
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Arguments: port keyStore.p12 password (ldap://host:port | entries.ldif) [need]. An LDIF file is
	 * loaded into an in-memory directory on 127.0.0.1 whose base is the file's first entry; "need"
	 * requires a client certificate.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 4 && args.length != 5) {
			System.err.println("usage: DirectoryGateway port keyStore.p12 password (ldap://host:port | entries.ldif) [need]");
			System.exit(2);
		}
		String ldapUrl = args[3];
		if (!ldapUrl.startsWith("ldap://")) {
			String base;
			try (LDIFReader ldif = new LDIFReader(ldapUrl)) {
				base = ldif.readEntry().getDN();
			}
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
			config.setSchema(null);
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
			InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
			ldap.importFromLDIF(true, ldapUrl);
			ldap.startListening();
			ldapUrl = "ldap://127.0.0.1:" + ldap.getListenPort();
		}
		DirectoryGateway gateway = new DirectoryGateway(ldapUrl, Integer.parseInt(args[0]), args[1], args[2],
				args.length == 5 && args[4].equals("need"));
		System.out.println("Directory gateway at https://127.0.0.1:" + gateway.getPort() + "/ reading " + ldapUrl);
	}
}
