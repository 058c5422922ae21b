package iaik.security.ssl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The record layer of one connection: the JDK's TLS socket, which SSLOutputStream writes to.
 */
class SSLTransport {

  /**
   * This is the same JDK socket that SSLSocket wraps, so closing either one closes both.
   */
  private final javax.net.ssl.SSLSocket socket;

  SSLTransport(javax.net.ssl.SSLSocket socket) {
    this.socket = socket;
  }

  OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  void close() throws IOException {
    socket.close();
  }

  boolean isClosed() {
    return socket.isClosed();
  }
}
