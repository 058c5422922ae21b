// Stand-in for the missing IAIK class iaik.utils.Base64OutputStream: Base64-encodes what is written, in
// CRLF-ended lines of 76 characters; close() writes the last group and closes the underlying stream.
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream {

	public Base64OutputStream(OutputStream out) {
		super(Base64.getMimeEncoder().wrap(out));
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
