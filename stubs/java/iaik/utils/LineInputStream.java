// Stand-in for the missing IAIK class iaik.utils.LineInputStream: reads lines ended by CRLF, LF or CR and
// keeps the last line's bytes and its line delimiter.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

public class LineInputStream extends FilterInputStream {

	private byte[] buffer = new byte[0];
	private byte[] delimiter = new byte[0];

	public LineInputStream(InputStream in) {
		super(new PushbackInputStream(in, 1));
	}

	/** The next line without its delimiter (bytes as ISO-8859-1), or null at the end of the stream. */
	public String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = in.read();
		if (c < 0)
			return null;
		while (c >= 0 && c != '\n' && c != '\r') {
			line.write(c);
			c = in.read();
		}
		if (c == '\r') {
			int next = in.read();
			if (next == '\n')
				delimiter = new byte[] { '\r', '\n' };
			else {
				if (next >= 0)
					((PushbackInputStream) in).unread(next);
				delimiter = new byte[] { '\r' };
			}
		} else
			delimiter = c == '\n' ? new byte[] { '\n' } : new byte[0];
		buffer = line.toByteArray();
		return new String(buffer, StandardCharsets.ISO_8859_1);
	}

	/** The bytes of the line last read, without its delimiter. */
	public byte[] getBuffer() {
		return buffer;
	}

	/** The delimiter that ended the line last read (empty at the end of the stream). */
	public byte[] getLineDelimiter() {
		return delimiter;
	}
}
