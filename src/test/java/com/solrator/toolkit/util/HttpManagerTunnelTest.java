package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import stubs.jetty.ManagerServletHost;

class HttpManagerTunnelTest {

	/**
	 * HttpManagerServlet in Jetty, forwarding to a manager that reads what comes and closes the
	 * connection without replying.
	 */
	@Test
	void errorAnswersAndMissingRepliesAreReportedAsErrorsNotReplies() throws Exception {
		try (ServerSocket manager = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				while (true) {
					try (Socket s = manager.accept()) {
						s.getInputStream().read(new byte[100]);
					} catch (Exception e) {
						return;
					}
				}
			});
			t.setDaemon(true);
			t.start();
			Server jetty = ManagerServletHost.start("127.0.0.1", manager.getLocalPort(), 0, -1, null, null);
			try {
				String url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + ManagerServletHost.PATH;
				HttpURLConnection post = (HttpURLConnection) new URL(url + "?request=RESET&response=READ&protocol=PKIXCMP").openConnection();
				post.setRequestMethod("POST");
				post.setDoOutput(true);
				post.getOutputStream().write("AAAAAgAA".getBytes(StandardCharsets.US_ASCII));
				assertEquals(400, post.getResponseCode());

				// an error page is not the manager's reply
				HttpManagerClient wrongPath = new HttpManagerClient(url + "/nothing", 80, "CA");
				wrongPath.beginNewSession();
				frame(wrongPath);
				GeneralSecurityException e = assertThrows(GeneralSecurityException.class, () -> wrongPath.readPKIXCMPResponse(true));
				assertTrue(e.getMessage().contains("404"), e.getMessage());

				// nor is nothing
				HttpManagerClient client = new HttpManagerClient(url, 80, "CA");
				client.beginNewSession();
				frame(client);
				assertThrows(GeneralSecurityException.class, () -> client.readPKIXCMPResponse(true));
			} finally {
				jetty.stop();
			}
		}
	}

	private static void frame(ManagerTransport client) throws Exception {
		DataOutputStream data = new DataOutputStream(client.getOutputStream());
		data.writeInt(3);
		data.write(new byte[] { 0, 0x30, 0 });
	}
}
