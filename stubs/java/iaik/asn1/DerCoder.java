// Stand-in for the missing IAIK class iaik.asn1.DerCoder: DER encoding of ASN1Object trees and decoding of
// DER (or BER with definite or indefinite lengths) into them. Universal tags become the class registered in
// ASN (unknown ones a RawObject), context-specific tags a CON_SPEC, other tag classes a RawObject.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class DerCoder {

	private DerCoder() {
	}

	public static byte[] encode(ASN1Object obj) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encodeTo(obj, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public static void encodeTo(ASN1Object obj, OutputStream out) throws IOException {
		byte[] content = obj.encodeValue();
		ASN type = obj.getAsnType();
		writeHeader(out, type.getTagClass(), obj.isConstructed(), type.getTag(), content.length);
		out.write(content);
	}

	static void writeHeader(OutputStream out, int tagClass, boolean constructed, int tag, int length)
			throws IOException {
		int first = tagClass | (constructed ? 0x20 : 0);
		if (tag < 31)
			out.write(first | tag);
		else {
			out.write(first | 31);
			int shift = 28;
			while (shift > 0 && (tag >>> shift) == 0)
				shift -= 7;
			for (; shift > 0; shift -= 7)
				out.write(0x80 | ((tag >>> shift) & 0x7f));
			out.write(tag & 0x7f);
		}
		if (length < 128)
			out.write(length);
		else {
			int n = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write(length >>> (8 * i));
		}
	}

	public static ASN1Object decode(byte[] encoding) throws CodingException {
		try {
			int[] pos = { 0 };
			ASN1Object obj = decode(encoding, pos);
			if (pos[0] != encoding.length)
				throw new CodingException("Trailing bytes after the ASN.1 object");
			return obj;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new CodingException("Truncated ASN.1 encoding");
		}
	}

	public static ASN1Object decode(InputStream in) throws CodingException, IOException {
		return decode(readTLV(in));
	}

	/** Reads the complete encoding (tag, length, contents) of the next object from a stream. */
	static byte[] readTLV(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Header h = readHeader(in, out);
		if (h == null)
			throw new EOFException("No ASN.1 object left");
		if (h.length >= 0) {
			out.write(readFully(in, h.length));
		} else {
			while (true) {
				byte[] child = readTLV(in);
				out.write(child);
				if (child[0] == 0 && child[1] == 0)
					break;
			}
		}
		return out.toByteArray();
	}

	static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = in.readNBytes(n);
		if (b.length != n)
			throw new EOFException("ASN.1 contents truncated");
		return b;
	}

	static final class Header {
		int tagClass;
		boolean constructed;
		int tag;
		int length; // -1 for indefinite
	}

	/** Reads a tag and length; the bytes read are copied to copy if it is not null. Null at end of stream. */
	static Header readHeader(InputStream in, OutputStream copy) throws IOException {
		int b = in.read();
		if (b < 0)
			return null;
		Header h = new Header();
		if (copy != null)
			copy.write(b);
		h.tagClass = b & 0xc0;
		h.constructed = (b & 0x20) != 0;
		h.tag = b & 0x1f;
		if (h.tag == 31) {
			h.tag = 0;
			do {
				b = next(in, copy);
				h.tag = (h.tag << 7) | (b & 0x7f);
			} while ((b & 0x80) != 0);
		}
		b = next(in, copy);
		if (b < 128)
			h.length = b;
		else if (b == 128)
			h.length = -1;
		else {
			h.length = 0;
			for (int i = 0; i < (b & 0x7f); i++)
				h.length = (h.length << 8) | next(in, copy);
			if (h.length < 0)
				throw new IOException("ASN.1 length too large");
		}
		return h;
	}

	private static int next(InputStream in, OutputStream copy) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException("ASN.1 header truncated");
		if (copy != null)
			copy.write(b);
		return b;
	}

	/** Decodes the object at pos[0] of buf and moves pos[0] past it. */
	static ASN1Object decode(byte[] buf, int[] pos) throws CodingException {
		java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(buf, pos[0], buf.length - pos[0]);
		Header h;
		try {
			h = readHeader(in, null);
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
		if (h == null)
			throw new CodingException("No ASN.1 object left");
		int start = buf.length - in.available();
		byte[] content;
		if (h.length >= 0) {
			if (start + h.length > buf.length)
				throw new CodingException("ASN.1 contents truncated");
			content = Arrays.copyOfRange(buf, start, start + h.length);
			pos[0] = start + h.length;
		} else {
			// indefinite length: collect the child encodings up to the end-of-contents octets
			int[] p = { start };
			ByteArrayOutputStream children = new ByteArrayOutputStream();
			while (!(buf[p[0]] == 0 && buf[p[0] + 1] == 0)) {
				int s = p[0];
				decode(buf, p);
				children.write(buf, s, p[0] - s);
			}
			pos[0] = p[0] + 2;
			content = children.toByteArray();
		}
		ASN1Object obj = create(h);
		obj.constructed = h.constructed;
		obj.decodeValue(content);
		return obj;
	}

	private static ASN1Object create(Header h) throws CodingException {
		if (h.tagClass == ASN.CONTEXT_SPECIFIC)
			return new CON_SPEC(h.tag);
		Class<? extends ASN1Object> c = h.tagClass == ASN.UNIVERSAL_CLASS ? ASN.implementation(h.tag) : null;
		if (c == null)
			return new RawObject(new ASN(h.tag, "[" + h.tag + "]", h.tagClass));
		try {
			return c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new CodingException("Cannot create " + c.getName() + ": " + e);
		}
	}

	/** The content octets of a complete encoding (tag and length removed). */
	static byte[] contents(byte[] encoding) {
		java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(encoding);
		try {
			readHeader(in, null);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return in.readAllBytes();
	}

	/** The complete primitive encoding of a universal tag and its content octets. */
	static byte[] encoding(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeHeader(out, ASN.UNIVERSAL_CLASS, false, tag, content.length);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.writeBytes(content);
		return out.toByteArray();
	}

	/** Decodes all objects in the given content octets. */
	static java.util.List<ASN1Object> decodeAll(byte[] content) throws CodingException {
		java.util.List<ASN1Object> list = new java.util.ArrayList<>();
		int[] pos = { 0 };
		try {
			while (pos[0] < content.length)
				list.add(decode(content, pos));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new CodingException("Truncated ASN.1 encoding");
		}
		return list;
	}
}
