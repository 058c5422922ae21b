package com.solrator.toolkit.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * PKIX-CMP over TCP to the Security Manager. Each message travels as a frame: a 4-byte big-endian length
 * (the payload length plus one), one flag byte, then the DER encoded PKIMessage. beginNewSession opens a
 * connection, endSession closes it; the CMP client writes its frames to getOutputStream, and
 * readPKIXCMPResponse reads one frame and returns its DER message only. The HTTP(S) tunnel clients are
 * subclasses that carry the same frames in HTTP requests.
 */
public class ManagerTransport {

	protected InputStream in;
	protected OutputStream out;
	/** The name of the Security Manager the messages are for. */
	protected String recipientAddress;

	private String host;
	private int port;
	private InetAddress address;
	private Socket socket;

	protected ManagerTransport() {
	}

	public ManagerTransport(String host, int port) {
		this(host, port, null);
	}

	public ManagerTransport(String host, int port, String recipient) {
		this.host = host;
		this.port = port;
		this.recipientAddress = recipient;
	}

	/** Resolves the host name of the Security Manager. */
	protected void DNSLookup() throws UnknownHostException {
		address = InetAddress.getByName(host);
	}

	/** The read timeout of the connection in milliseconds (0: none). */
	protected int getSoTimeout() {
		// Two minutes, used both as the connect timeout and as the read timeout.
		return 120000;
	}

	/** The linger time of the connection in seconds; negative: linger off. */
	protected int getSoLinger() {
		return -1;
	}

	/** The stream the frames are written to; null when no connection is open. */
	public OutputStream getOutputStream() {
		return out;
	}

	/** Opens a new connection, closing the one before; if it cannot be opened, getOutputStream is null. */
	public void beginNewSession() {
		endSession();
		try {
			// The address is resolved once and reused for later sessions. A failed lookup is an
			// IOException and leaves no session open.
			if (address == null)
				DNSLookup();
			Socket s = new Socket();
			s.connect(new InetSocketAddress(address, port), getSoTimeout());
			s.setSoTimeout(getSoTimeout());
			// -1 turns linger off (false, 0); 5 would linger for 5 seconds.
			s.setSoLinger(getSoLinger() >= 0, Math.max(getSoLinger(), 0));
			socket = s;
			in = s.getInputStream();
			out = s.getOutputStream();
		} catch (IOException e) {
			// Failure is not thrown; callers see it as a null getOutputStream.
			endSession();
		}
	}

	public void endSession() {
		// The fields are cleared before closing, so the transport shows no session even if close
		// throws.
		Socket s = socket;
		socket = null;
		in = null;
		out = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}

	/** Writes bytes (complete frames) to the Security Manager unchanged. */
	public void sendMessage(byte[] message) throws IOException {
		sendData(message, false);
	}

	/**
	 * Sends what was written and, if a response is expected, reads one frame.
	 *
	 * @return the DER encoded PKIMessage of the response, null if none was expected
	 */
	public byte[] readPKIXCMPResponse(boolean expectingResponse) throws GeneralSecurityException {
		try {
			// With no session there is nothing to flush; readData then reports the closed
			// connection.
			if (out != null)
				out.flush();
		} catch (IOException e) {
			throw new GeneralSecurityException("Failed sending to the Security Manager: " + e.getMessage(), e);
		}
		return expectingResponse ? readData() : null;
	}

	/** Reads one frame; returns its payload without the length and flag bytes. */
	byte[] readData() throws GeneralSecurityException {
		if (in == null)
			throw new GeneralSecurityException("The connection with the Security Manager is not open");
		try {
			// DataInputStream does not buffer, so no bytes past this frame are taken from the
			// stream.
			DataInputStream data = new DataInputStream(in);
			// The length counts the flag byte: 301 means one flag byte plus a 300-byte message.
			// Below 1 there would be no flag byte.
			int length = data.readInt();
			if (length < 1)
				throw new IOException("Bad frame length " + length);
			// The flag byte is read and ignored.
			data.readUnsignedByte();
			byte[] message = new byte[length - 1];
			data.readFully(message);
			return message;
		} catch (IOException e) {
			throw new GeneralSecurityException("Failed reading from the Security Manager: " + e.getMessage(), e);
		}
	}

	/**
	 * expectResponse is not used here; a response is read only by readPKIXCMPResponse.
	 */
	void sendData(byte[] data, boolean expectResponse) throws IOException {
		if (out == null)
			throw new IOException("The connection with the Security Manager is not open");
		out.write(data);
		out.flush();
	}

	/** Client credentials are for the TLS tunnel; the TCP transport does not use them. */
	public void setClientCredentials(X509Certificate clientCert, X509Certificate caCert, PrivateKey clientKey) {
	}
}
