// Stand-in host for the servlet container: runs the toolkit's manager proxy servlet
// (com.solrator.toolkit.util.HttpManagerServlet) in Jetty 12 (ee8, javax.servlet), registered by class
// with sessions on, on 127.0.0.1 over HTTP and, given a key store, over HTTPS.
package stubs.jetty;

import com.solrator.toolkit.util.HttpManagerServlet;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ManagerServletHost {

	/** The path the servlet answers at. */
	public static final String PATH = "/manager";

	/**
	 * Starts Jetty with the servlet, its managerIP/managerPort init parameters pointing at the CA.
	 *
	 * @param httpPort the HTTP port (0: a free one)
	 * @param httpsPort the HTTPS port (0: a free one; negative: no HTTPS)
	 * @param keyStore a PKCS#12 file with the server's key and certificate; its trusted certificates
	 *        are the CAs of client certificates, which are asked for but not required
	 * @return the started server; its connectors in order: HTTP, then HTTPS
	 */
	public static Server start(String caHost, int caPort, int httpPort, int httpsPort, String keyStore, String password)
			throws Exception {
		Server server = new Server();
		ServerConnector http = new ServerConnector(server);
		http.setHost("127.0.0.1");
		http.setPort(httpPort);
		server.addConnector(http);
		if (httpsPort >= 0) {
			SslContextFactory.Server tls = new SslContextFactory.Server();
			tls.setKeyStoreType("PKCS12");
			tls.setKeyStorePath(keyStore);
			tls.setKeyStorePassword(password);
			tls.setWantClientAuth(true);
			HttpConfiguration config = new HttpConfiguration();
			SecureRequestCustomizer secure = new SecureRequestCustomizer();
			// Clients connect by address, which the server certificate need not name
			secure.setSniHostCheck(false);
			config.addCustomizer(secure);
			ServerConnector https = new ServerConnector(server, new SslConnectionFactory(tls, "http/1.1"),
					new HttpConnectionFactory(config));
			https.setHost("127.0.0.1");
			https.setPort(httpsPort);
			server.addConnector(https);
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = context.addServlet(HttpManagerServlet.class, PATH);
		holder.setInitParameter("managerIP", caHost);
		holder.setInitParameter("managerPort", Integer.toString(caPort));
		server.setHandler(context);
		server.start();
		return server;
	}

	/** Arguments: caHost caPort httpPort [httpsPort keyStore.p12 password] */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 && args.length != 6) {
			System.err.println("usage: ManagerServletHost caHost caPort httpPort [httpsPort keyStore.p12 password]");
			System.exit(2);
		}
		boolean tls = args.length == 6;
		Server server = start(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]),
				tls ? Integer.parseInt(args[3]) : -1, tls ? args[4] : null, tls ? args[5] : null);
		System.out.println("Manager proxy servlet at http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + PATH);
		if (tls)
			System.out.println("and at https://127.0.0.1:" + ((ServerConnector) server.getConnectors()[1]).getLocalPort() + PATH);
		server.join();
	}
}
