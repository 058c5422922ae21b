package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 *
 * InputStream wrapper class, which removes multipart objects belonging to the part delimiter.
 * If you want to read out for example a multipart/signed object you have to remove the
 * signature part of the object in order to get the correct signed bytes.
 */
class BoundaryInputStream extends FilterInputStream {

  /**
   * While set, each line read is followed by CRLF rather than the delimiter the underlying stream
   * actually found, so part headers and boundaries are normalised to CRLF.
   */
  private boolean delimiterPending;
  /**
   * Set after a Content-Transfer-Encoding header naming binary; while set, lines starting with the
   * part boundary do not re-arm delimiterPending.
   */
  private boolean binaryEncoding;
  private boolean finished;
  private boolean firstRead = true;

  private String partBoundary;
  private String endDelimiter;

  private byte[] buffer;
  private int bufferOffset;
  /**
   * Bytes in buffer from bufferOffset on that read has not yet handed out; a new line is only
   * fetched once this reaches zero.
   */
  private int pendingCount;
  private byte[] lineDelimiter;

  private static final byte[] crlfDelimiter = { 13, 10 };

  /**
   * Creates a new BoundaryInputStream reading from the specified stream.
   *
   * @param in the stream to read from
   * @param boundary The boundary for the multipart object without "--" in front.
   */
  public BoundaryInputStream (final LineInputStream in, final String boundary)
  {
    super(in);

    delimiterPending = true;
    binaryEncoding = false;
    buffer = new byte[1024];
    lineDelimiter = crlfDelimiter;
    // The closing line is compared to "--" plus the boundary exactly, so the usual trailing "--"
    // of a closing delimiter does not match it.
    endDelimiter = new StringBuffer().append("--").append(boundary).toString();
  }

  private String headerBoundary(String header)
  {
     // Takes everything after "boundary=", so any header parameters following the boundary stay in
     // the value; surrounding quotes are stripped only when both are present.
     String boundary = header.substring(header.toLowerCase().indexOf("boundary=") + 9).trim();
     if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
       return new StringBuffer().append("--").append(boundary.substring(1, boundary.length() - 1)).toString();
     }
     else {
       return new StringBuffer().append("--").append(boundary).toString();
     }
  }

  /**
   * Reads out a byte array and delete the data concerning the multipart delimiter. The part of the
   * processed data is stored in the <code>buffer</code> in order to pass it to the data handler.
   * @param b the array to copy the data into
   * @param off the offset in the array where to store the first byte
   * @param len the maximum number of bytes to read
   * @return the number of bytes copied, or -1 once the end delimiter or the end of the stream is reached
   * @throws IOException if reading from the underlying stream fails
   */
  public int read (final byte[] b, final int off, final int len) throws IOException {

    // At most one line is read per call, and the call returns no more than that line's bytes plus
    // the pending delimiter, even when len is larger.
    if (pendingCount <= 0) {
      if (finished) {
        return -1;
      }

      /* read next line */
      final String line = ((LineInputStream)in).readLine();
      // Reaching the end delimiter or end of stream ends reading for good: finished is never
      // cleared, so later calls keep returning -1.
      if (line == null || line.equals(endDelimiter)) {
        finished = true;
        delimiterPending = true;
        binaryEncoding = false;
        return -1;
      }

      if ((partBoundary != null) && !binaryEncoding && line.startsWith(partBoundary)) {
        delimiterPending = true;
      }

      final String lowerCaseLine = line.toLowerCase();
      if (lowerCaseLine.indexOf("boundary=") != -1) {
        partBoundary = headerBoundary(line);
      } else if (lowerCaseLine.indexOf("content-transfer-encoding") != -1) {
        if (lowerCaseLine.indexOf("binary") != -1) {
          binaryEncoding = true;
        } else {
          binaryEncoding = false;
          delimiterPending = true;
        }
      }

      // A line's delimiter is written before the next line, not after its own, so nothing trails
      // the last line before the end delimiter.
      if (!firstRead) {
        appendBuffer(lineDelimiter);
      }
      firstRead = false;

      appendBuffer(((LineInputStream)in).getBuffer());

      // The delimiter is chosen after the flags above have been updated for this line and is
      // emitted ahead of the next line.
      if (delimiterPending) {
        lineDelimiter = crlfDelimiter;
      } else {
        lineDelimiter = ((LineInputStream)in).getLineDelimiter();
      }

      // The empty line closing a binary part's headers switches to the stream's own delimiters for
      // the body that follows.
      if (binaryEncoding && (line.length() == 0)) {
        binaryEncoding = false;
        delimiterPending = false;
      }

    }

    final int bytesToCopy = (pendingCount > len) ? len : pendingCount;
    System.arraycopy(buffer, bufferOffset, b, off, bytesToCopy);

    pendingCount -= bytesToCopy;
    bufferOffset += bytesToCopy;

    return bytesToCopy;
  }

  private void appendBuffer (final byte[] newBytes)
  {

    // With nothing pending the buffer is reused from its start instead of growing.
    if (pendingCount == 0) {
      bufferOffset = 0;
    }

    final int newLength = newBytes.length;
    byte[] buffer2;
    if (bufferOffset + pendingCount + newLength > buffer.length) {
      // Growth doubles the old size plus the new bytes, e.g. 1024 with 100 new bytes gives 2248;
      // pending bytes keep their offset.
      buffer2 = new byte[2 * (buffer.length + newLength)];
      System.arraycopy(buffer, bufferOffset, buffer2, bufferOffset, pendingCount);
      buffer = buffer2;
    }

    System.arraycopy(newBytes, 0, buffer, bufferOffset + pendingCount, newLength);
    pendingCount += newLength;
  }
}
