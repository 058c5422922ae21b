/*
 * Wraps a stream so that reads report end of stream once a fixed number of counted bytes has been
 * consumed. When stripLineBreaks is set, CR and LF bytes are passed through to the caller but do
 * not count toward the limit. mark is ignored, reset throws, skip returns 0, and close leaves the
 * wrapped stream open.
 */
package com.solrator.toolkit.archive;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class LengthLimitedInputStream extends FilterInputStream {
    private int maxLength=0;
    private int bytesRead=0;
    private boolean stripLineBreaks=false;

    public boolean markSupported() {
	return false;
    }

    public synchronized void reset() throws IOException {
	throw new IOException("mark/reset not supported");
    }

    public synchronized void mark(int readlimit) {
	// not supported, ignored
    }

    public void close() {
    }

    public int available() throws IOException {
	// Returns 1 or 0 rather than a byte count: 1 whenever the wrapped stream reports any pending
	// data.
	if (in == null)
	    return 0;
 	else if (this.in.available() > 0) 
	    return 1;
	else 
	    return 0;
    }

    public long skip(long n) throws IOException {
	return 0;
    }


    public int read(byte[] b, int pos, int l) throws IOException {
	if (bytesRead >= maxLength)
	    return -1;

	int bytesReadThisTime=0;

	// Clamps the request first to the remaining budget and then to the room in the buffer.
	// Example: with maxLength 10, bytesRead 8 and l 100, at most 2 bytes are read; if those are CR
	// LF under stripping, bytesRead stays 8 and the next call may read 2 more.
	if (l > maxLength - bytesRead)
	    l = maxLength - bytesRead;

	if (l > b.length - pos)
	    l = b.length - pos;

	bytesReadThisTime+=in.read(b, pos, l);

	if (bytesReadThisTime < 0)
	    return bytesReadThisTime;

	int stripped=0;

	if (stripLineBreaks) {
	    // line breaks do not count towards the length
	    for(int i=0; i < bytesReadThisTime; i++)
		if ((b[i + pos] == 13) || (b[i + pos] == 10))
		    stripped++;

	    bytesRead+=bytesReadThisTime - stripped;
	} else {
	    bytesRead += bytesReadThisTime;
	}

	return bytesReadThisTime;
    }


    public int read(byte[] b) throws IOException {
	return read(b, 0, b.length);
    }

    public int read() throws  IOException {
	if (bytesRead >= maxLength)
	    return -1;

	// line breaks do not count towards the length
	int b = -1;

	b = in.read();
	if (b >= 0)
	    if (stripLineBreaks) {
		if (!((b == 13) || (b == 10)))
		    bytesRead++;
	    } else bytesRead++;

	return b;
    }

    LengthLimitedInputStream(InputStream bufInput, int length, boolean stripLineBreaks) {
	super(bufInput);
	maxLength = length;
	this.stripLineBreaks = stripLineBreaks;
    }
}
