package iaik.security.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class transforms any stream of bytes into the network standard,
 * i.e. sequences of CR+LF. More specifically, it performs the
 * following transformations:
 *<pre>
 *  Any CR (carriage return, 0xd) is followed by a LF (line feed, 0xa).
 *  A LF (line feed, 0xa) is preceeded by a CR (carriage return, 0xd).
 *</pre>
 * If a CR is not followed by a LF, a LF (line feed, 0xa) is inserted.
 * If a LF is not preceeded by a CR (carriage return, 0xd), a CR
 * is inserted.
 */
class CrlfOutputStream extends FilterOutputStream {
  /** Whether a LF was already written after a trailing CR, so that
    a directly following LF has to be skipped. */
  private boolean pendingLineEnd = false;
  
  /** The previous byte written to the stream (a CR is recorded as LF,
    since its LF has already been written). Initial value is set to a
    value that isn't CR. */
  private int lastByte;

  /**
   * Writes <code>len</code> bytes from byte array <code>b</code>, starting at
   * <code>off</code>, to the underlying output stream.
   *
   * @param      b     the data.
   * @param      off   the start offset in the data.
   * @param      len   the number of bytes to write.
   * @exception IOException  if an I/O error occurs.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    int startIdx = 0;
    byte ch;

    for (int idx = 0; idx < len; idx++) {
      ch = b[off + idx];
      if (ch == (byte)0xa) {
        // Only a LF at the very start of a chunk can belong to a CR that ended the previous write.
        // Any other byte clears pendingLineEnd first.
        if (idx == 0 && lastByte == '\n' && pendingLineEnd) {
          // a CR ended the previous chunk and its LF was already written:
          // skip this LF
          pendingLineEnd = false;
          // Moving startIdx past the LF keeps it out of the run flushed later.
          startIdx++;
        }
        else {
	  pendingLineEnd = false;
          // At idx 0, lastByte still holds the last byte of the previous chunk.
          if (idx > 0)
            lastByte = b[off+idx-1];
          if (lastByte != '\r') // insert CR
          {
            // Flush the bytes before the LF, add the CR, and leave the LF as the first byte of the
            // next run.
            out.write(b, off+startIdx, idx-startIdx);
            out.write('\r');
            startIdx = idx;
          }
        }
      } else if (ch == (byte)0xd) {
	boolean withGap = false;
        pendingLineEnd = false;
        out.write(b, off+startIdx, idx-startIdx);
        out.write('\r');
        lastByte = '\n';
        // If the next byte is LF, startIdx lands on it and the loop steps over it, so it is
        // written unchecked with the next run.
        idx++;
        if (idx < len) {
          if (b[off+idx] != '\n') {     // insert LF
	    out.write('\n');
	    withGap = true;
            // Step back so the loop revisits the byte after the CR. Example: "a\rb" writes "a",
            // CR, LF, then "b".
            idx--;
	  }
        } else {
	  // A CR ending the chunk gets its LF now, and pendingLineEnd drops a LF that starts the next
	  // write.
	  out.write('\n');
	  pendingLineEnd = true;
	}
        startIdx = withGap ? idx+1 : idx;
      }
    }
    out.write(b, off+startIdx, len-startIdx);
    // While a line end is pending, lastByte keeps the LF recorded for the trailing CR.
    if (!pendingLineEnd && len > 0)
      lastByte = b[off+len-1];
  }


  /**
   * Writes the specified byte to this output stream.  The general
   * contract for <code>write</code> is that one byte is written
   * to the output stream. The byte to be written is the eight
   * low-order bits of the argument <code>b</code>. The 24
   * high-order bits of <code>b</code> are ignored.
   *
   * @param      b   the <code>byte</code>.
   * @exception IOException  if an I/O error occurs.
   */
  public void write(int b) throws IOException {
    if (b == '\n') {
      // A LF straight after a CR was already written with that CR and is swallowed.
      if (pendingLineEnd)
        pendingLineEnd = false;
      else if (lastByte != '\r') {
        // insert CR.
        out.write('\r');
        out.write(b);
        lastByte = b;
      }
    } else {
      pendingLineEnd = false;
      out.write(b);
      if (b == '\r') {
        // insert LF.
        out.write('\n');
        pendingLineEnd = true;
        lastByte = '\n';
      }
      else lastByte = b;
    }
  }
  

  /**
   * Constructs a new crlf output stream. 
   *
   * @param out the output stream to be filtered.
   */
  CrlfOutputStream (OutputStream out) {
    super(out);
  }
}
