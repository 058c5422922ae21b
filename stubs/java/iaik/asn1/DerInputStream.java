// Stand-in for the missing IAIK class iaik.asn1.DerInputStream: reads DER/BER step by step from a stream;
// readSequence and readContextSpecific return a stream over the contents of the structure they open.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

public class DerInputStream extends InputStream {

	private final InputStream in;
	private long remaining; // -1: up to the end of the underlying stream

	public DerInputStream(InputStream in) {
		this(in, -1);
	}

	private DerInputStream(InputStream in, long limit) {
		this.in = in;
		this.remaining = limit;
	}

	public int read() throws IOException {
		if (remaining == 0)
			return -1;
		int b = in.read();
		if (b >= 0 && remaining > 0)
			remaining--;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (remaining == 0)
			return -1;
		int n = in.read(b, off, remaining > 0 ? (int) Math.min(len, remaining) : len);
		if (n > 0 && remaining > 0)
			remaining -= n;
		return n;
	}

	private DerInputStream open(int tagClass, int tag, String what) throws IOException {
		DerCoder.Header h = DerCoder.readHeader(this, null);
		if (h == null || h.tagClass != tagClass || !h.constructed || (tag >= 0 && h.tag != tag))
			throw new IOException("Expected " + what);
		return new DerInputStream(this, h.length);
	}

	/** Opens a SEQUENCE: the returned stream reads its components. */
	public DerInputStream readSequence() throws IOException {
		return open(ASN.UNIVERSAL_CLASS, 16, "SEQUENCE");
	}

	/** Opens an explicit context-specific tag: the returned stream reads its contents. */
	public DerInputStream readContextSpecific() throws IOException {
		return open(ASN.CONTEXT_SPECIFIC, -1, "context-specific tag");
	}

	public ObjectID readObjectID() throws IOException {
		ASN1Object obj;
		try {
			obj = DerCoder.decode(this);
		} catch (CodingException e) {
			throw new IOException(e.getMessage(), e);
		}
		if (!(obj instanceof ObjectID))
			throw new IOException("Expected OBJECT IDENTIFIER, got " + obj.getAsnType());
		return (ObjectID) obj;
	}
}
