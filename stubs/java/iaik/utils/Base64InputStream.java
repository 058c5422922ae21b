// Stand-in for the missing IAIK class iaik.utils.Base64InputStream: decodes Base64 read from the
// underlying stream (line breaks and other non-alphabet characters skipped), with the JDK MIME decoder.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

public class Base64InputStream extends FilterInputStream {

	public Base64InputStream(InputStream in) {
		super(Base64.getMimeDecoder().wrap(in));
	}

	/** The flag of the callers is accepted; decoding always skips non-alphabet characters. */
	public Base64InputStream(InputStream in, boolean skipWhitespace) {
		this(in);
	}
}
