/*
 * Output stream that writes to the stream obtained from an SSLTransport, locking that stream for
 * each operation and silently dropping writes and flushes once the transport reports closed. Each
 * write is flushed by default; close closes the transport itself.
 */
package iaik.security.ssl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SSL output stream.
 */

public class SSLOutputStream extends OutputStream {    

  private boolean autoFlush = true;

  private OutputStream out;

  private SSLTransport transport;
    

  public void close() throws IOException {
    synchronized (out) {
      // close the transport
      transport.close();
    }
  }

  public void flush() throws IOException {
    synchronized (out) {     
      if (transport.isClosed()) {
          return;
      }
      out.flush();
    }
  }


  public void write(byte data[], int o, int l) throws IOException {
    synchronized (out) {      
      if (transport.isClosed()) {
          return;
      }
      // Bounds are checked before the stream is touched; for example n=10, o=8, l=3 gives 11 > 10
      // and throws.
      if (o < 0 || l < 0 || o + l > data.length) {
        throw new ArrayIndexOutOfBoundsException
        ("Input buffer indices out of bounds: n=" + data.length +
         ", o=" + o + ", l=" + l);
      }
      out.write(data, o, l);
      flushIfAutoFlush();
    }
  }


  public void write(byte data[]) throws IOException {

    write(data, 0, data.length);
  }


  public void write(int data) throws IOException {
    synchronized (out) {      
      if (transport.isClosed()) {
          return;
      }
      out.write(data);
      flushIfAutoFlush();
    }
  }

  public boolean getAutoFlush() {
    return autoFlush;
  }

  public void setAutoFlush(boolean autoFlush) {
    this.autoFlush = autoFlush;
  }
    
  /**
   * Runs while the caller still holds the lock on out, so the flush belongs to the same locked
   * write.
   */
  private void flushIfAutoFlush() throws IOException {
    if (autoFlush) {
      out.flush();
    }
  }

  /**
   * Later operations lock the new stream, while a call already in progress still holds the lock on
   * the previous one.
   */
  void setOut(OutputStream out) {
    this.out = out;
  }


  SSLOutputStream(SSLTransport t) throws IOException {
    this.transport = t;
    this.out = transport.getOutputStream();
  }

}
