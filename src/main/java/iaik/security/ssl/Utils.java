package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Iterator;
import java.util.Map;

/**
 * Connecting through HTTP proxies, and facts about certificates.
 */
public class Utils {

  /** Certificate types (TLS ClientCertificateType). */
  static final int CERT_UNKNOWN = 0;
  /**
   * These values follow the TLS ClientCertificateType registry, where ecdsa_sign is 64.
   */
  static final int CERT_RSA_SIGN = 1;
  static final int CERT_DSS_SIGN = 2;
  static final int CERT_ECDSA_SIGN = 64;

  private Utils() {
  }

  /**
   * Connects to host:port directly. The proxy headers are not used, as no proxy is asked.
   */
  public static SSLSocket proxyConnect(String host, int port, SSLClientContext context, Map proxyHeaders) throws IOException {
    return new SSLSocket(host, port, context);
  }

  /**
   * Connects to host:port through the HTTP proxy at proxy:proxyPort: asks it with CONNECT (adding
   * the given headers) for a tunnel, then starts TLS through the tunnel.
   *
   * @exception IOException if the proxy cannot be reached or refuses the tunnel
   */
  public static SSLSocket proxyConnect(String host, int port, SSLClientContext context, InetAddress proxy, int proxyPort,
      Map proxyHeaders) throws IOException {
    Socket socket = new Socket(proxy, proxyPort);
    try {
      StringBuffer request = new StringBuffer();
      // The target is host:port, for example "CONNECT host:443 HTTP/1.0".
      request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
      request.append("Host: ").append(host).append(':').append(port).append("\r\n");
      if (proxyHeaders != null) {
        for (Iterator i = proxyHeaders.entrySet().iterator(); i.hasNext();) {
          Map.Entry header = (Map.Entry) i.next();
          // Each map entry becomes one header line, written using the toString of its key and its
          // value.
          request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
      }
      request.append("\r\n");
      OutputStream out = socket.getOutputStream();
      // ISO-8859-1 writes each char below 256 as one byte.
      out.write(request.toString().getBytes("ISO-8859-1"));
      out.flush();
      // The answer is read byte by byte up to its empty line, so nothing of the tunnel is taken
      String answer = readHeader(socket.getInputStream());
      // Only the status line is checked. For example, "HTTP/1.1 200 Connection established" gives
      // parts[1] = "200"; any other code, such as 407, is refused.
      String status = answer.split("\r?\n", 2)[0];
      String[] parts = status.split(" ");
      if (parts.length < 2 || !parts[1].equals("200"))
        throw new IOException("The proxy refused the tunnel to " + host + ":" + port + ": " + status);
      return new SSLSocket(socket, host, port, context);
    } catch (IOException e) {
      // The proxy socket is closed on any I/O failure, including a refused tunnel.
      socket.close();
      throw e;
    }
  }

  private static String readHeader(InputStream in) throws IOException {
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    int newlines = 0;
    // The loop stops after two line ends in a row, with \r ignored, so both "\r\n\r\n" and "\n\n"
    // end the header.
    while (newlines < 2) {
      int c = in.read();
      // Reaching the end of the stream before the blank line means there is no complete answer.
      if (c < 0)
        throw new IOException("The proxy closed the connection");
      header.write(c);
      if (c == '\n')
        newlines++;
      else if (c != '\r')
        newlines = 0;
    }
    return header.toString("ISO-8859-1");
  }

  static boolean isNullOrEmpty(Object[] array) {
    return array == null || array.length == 0;
  }

  /** @return the certificate type of the certificate's key */
  static int getCertificateType(X509Certificate cert) {
    PublicKey key = cert.getPublicKey();
    if (key instanceof RSAPublicKey)
      return CERT_RSA_SIGN;
    if (key instanceof DSAPublicKey)
      return CERT_DSS_SIGN;
    if (key instanceof ECPublicKey)
      return CERT_ECDSA_SIGN;
    // Any key that is not RSA, DSA or EC gives CERT_UNKNOWN.
    return CERT_UNKNOWN;
  }

  static String certTypeToString(int type) {
    switch (type) {
    case CERT_RSA_SIGN:
      return "RSA";
    case CERT_DSS_SIGN:
      return "DSS";
    case CERT_ECDSA_SIGN:
      return "ECDSA";
    default:
      return "unknown";
    }
  }

  /** @return the size in bits of the certificate's key (RSA modulus, DSA prime, EC field), or -1 */
  static int getKeyLength(X509Certificate cert) {
    PublicKey key = cert.getPublicKey();
    if (key instanceof RSAPublicKey)
      return ((RSAPublicKey) key).getModulus().bitLength();
    if (key instanceof DSAPublicKey)
      return ((DSAPublicKey) key).getParams().getP().bitLength();
    if (key instanceof ECPublicKey)
      return ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
    return -1;
  }
}
