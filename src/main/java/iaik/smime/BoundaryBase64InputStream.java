/*
 * Decodes base64 body text that ends at a MIME boundary line, with '-' given a special entry in
 * the decoding table. notify collects the boundary line starting at the first '-' and sets
 * boundaryFound. After that, available stops peeking ahead and just reports the underlying stream.
 */
package iaik.smime;

import iaik.utils.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BoundaryBase64InputStream extends Base64InputStream {

  String boundary;
  StringBuffer s;
  boolean boundaryFound;

  public int available () throws IOException {
    if (!boundaryFound) {
      // skip line breaks and check for a boundary
      in.mark(80);
      int ch;
      do {
        ch = in.read();
      } while (ch == '\n' || ch == '\r');
      if (ch == '-') {
        // skip the rest of the boundary line
        do {
          ch = in.read();
        } while (ch != '\n' && ch != -1);
        int av = in.available();
        in.mark(-1);
        boundaryFound = true;
        return av;
      }
      in.reset();
    }
    return in.available();
  }

  public int read (byte[] dst, int offset, int len) throws IOException {
    return super.read(dst, offset, len);
  }

  public int read () throws IOException {
    return super.read();
  }

  /**
   * Copies the buffer into s from its first '-' onward, then keeps reading the underlying stream
   * up to the next CR, LF or end of stream. For example, a buffer "AB--xy" yields "--xy" followed
   * by the rest of that line.
   */
  protected void notify (byte[] buffer) throws IOException {
    s.setLength(0);
    boolean flag = true;
    for (int k=0; k<buffer.length; k++) {
      int i = buffer[k] & 0xFF;
      if (flag) {
        if (i == '-') {
          s.append ((char)i);
          flag = false;
        }
      } else {
        s.append((char)i);
      }
    }
    int ch;
    do {
      ch = in.read();
      s.append((char)ch);
    } while (ch != '\n' && ch != '\r' && ch != -1);
    boundaryFound = true;
  }

  public BoundaryBase64InputStream (InputStream in, String boundary) throws IOException {
    // The 100-byte BufferedInputStream supplies the mark and reset that available relies on.
    super (new BufferedInputStream(in, 100), true);
    // '-' starts a boundary line
    decoding['-'] = -3;
    s = new StringBuffer();
    boundaryFound = false;
    this.boundary = "--" + SMimeUtil.removeTrailingSpaces(boundary);
  }

}
