package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * A TLS client connection, usable wherever a java.net.Socket is. It is made with the settings of
 * an SSLClientContext by the JDK's TLS implementation; the handshake runs when it is started, or
 * when a stream is first asked for, so a socket opened and closed at once only tests that the
 * host accepts connections.
 */
public class SSLSocket extends Socket {

  private final javax.net.ssl.SSLSocket socket;
  private final SSLTransport transport;
  private SSLOutputStream output;
  private PrintStream debug;
  private boolean handshakeDone;

  /** Connects to host:port. */
  public SSLSocket(String host, int port, SSLClientContext context) throws IOException, UnknownHostException {
    // If TLS setup fails, the plain socket is closed by the constructor below.
    this(new Socket(host, port), host, port, context);
  }

  /** Starts TLS to host:port over a socket already connected (directly or through a proxy). */
  SSLSocket(Socket connected, String host, int port, SSLClientContext context) throws IOException {
    try {
      socket = context.createSocket(connected, host, port);
    } catch (IOException e) {
      // Closes the connection this constructor took over, so a failed setup leaves no socket open.
      connected.close();
      throw e;
    }
    transport = new SSLTransport(socket);
  }

  /** Handshake results are written to this stream (null: none). */
  public void setDebugStream(OutputStream out) {
    // Auto-flush is on, so each line is written out at once.
    debug = out == null ? null : new PrintStream(out, true);
  }

  /**
   * Runs the handshake if it has not run yet, and counts it with SSLCounter as a server or a
   * mutual authentication.
   */
  public synchronized void startHandshake() throws IOException {
    // The handshake runs once per socket, and later calls return without counting again.
    if (handshakeDone)
      return;
    try {
      socket.startHandshake();
    } catch (IOException e) {
      if (debug != null)
        debug.println("Handshake with " + socket.getInetAddress() + ":" + socket.getPort() + " failed: " + e);
      throw e;
    }
    // Set only after success, so a failed handshake is attempted again on the next call.
    handshakeDone = true;
    SSLSession session = socket.getSession();
    // Mutual only when this side sent a certificate, which happens when the server asked and a
    // credential's key type matched.
    boolean mutual = session.getLocalCertificates() != null;
    SSLCounter.getInstance().trigger(mutual ? SSLCounter.SSL_MUTUAL_AUTHENTICATION : SSLCounter.SSL_SERVER_AUTHENTICATION);
    if (debug != null) {
      debug.println("Handshake with " + socket.getInetAddress() + ":" + socket.getPort() + ": " + session.getProtocol()
          + " " + session.getCipherSuite() + (mutual ? ", client authenticated" : ""));
    }
  }

  /**
   * @return the server's certificate chain (iaik.x509 certificates, the server's first), after the
   *         handshake; null if the server was not authenticated
   */
  public X509Certificate[] getPeerCertificateChain() {
    try {
      startHandshake();
      // Any failure (unverified peer, I/O, certificate decoding) returns null instead of an
      // exception.
      Certificate[] chain = socket.getSession().getPeerCertificates();
      X509Certificate[] certificates = new X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++)
        certificates[i] = new iaik.x509.X509Certificate(chain[i].getEncoded());
      return certificates;
    } catch (SSLPeerUnverifiedException e) {
      return null;
    } catch (IOException e) {
      return null;
    } catch (CertificateException e) {
      return null;
    }
  }

  public InputStream getInputStream() throws IOException {
    startHandshake();
    // Input comes straight from the JDK socket, while output goes through SSLOutputStream.
    return socket.getInputStream();
  }

  public synchronized OutputStream getOutputStream() throws IOException {
    startHandshake();
    // One SSLOutputStream per socket, created on first use and returned on later calls.
    if (output == null)
      output = new SSLOutputStream(transport);
    return output;
  }

  public void close() throws IOException {
    // This also closes the underlying connected socket, because the JDK socket was created with
    // autoClose set.
    socket.close();
  }

  public boolean isClosed() {
    return socket.isClosed();
  }

  public boolean isConnected() {
    return socket.isConnected();
  }

  public InetAddress getInetAddress() {
    return socket.getInetAddress();
  }

  public int getPort() {
    return socket.getPort();
  }

  public void setSoTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  public int getSoTimeout() throws SocketException {
    return socket.getSoTimeout();
  }

  public void setSoLinger(boolean on, int linger) throws SocketException {
    socket.setSoLinger(on, linger);
  }

  public String toString() {
    return "SSLSocket[" + socket + "]";
  }
}
