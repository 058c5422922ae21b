package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class ManagerTransportTest {

	@Test
	void sendsFramesAsWrittenAndReturnsTheMessageOfTheReplyFrame() throws Exception {
		byte[] request = { 0, 0, 0, 3, 0, 0x30, 0 };
		byte[] reply = { 0x30, 3, 2, 1, 7 };
		byte[] received = new byte[request.length];
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread manager = new Thread(() -> {
				try (Socket s = server.accept()) {
					new DataInputStream(s.getInputStream()).readFully(received);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeInt(reply.length + 1);
					out.write(0);
					out.write(reply);
					out.flush();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			manager.start();
			ManagerTransport transport = new ManagerTransport("127.0.0.1", server.getLocalPort());
			transport.beginNewSession();
			transport.getOutputStream().write(request);
			assertArrayEquals(reply, transport.readPKIXCMPResponse(true));
			transport.endSession();
			assertNull(transport.getOutputStream());
			manager.join();
			assertArrayEquals(request, received);
		}
		int freePort;
		try (ServerSocket s = new ServerSocket(0)) {
			freePort = s.getLocalPort();
		}
		ManagerTransport down = new ManagerTransport("127.0.0.1", freePort);
		down.beginNewSession();
		assertNull(down.getOutputStream());
	}
}
