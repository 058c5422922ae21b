// Stand-in for the missing IAIK class iaik.asn1.OCTET_STRING: the ASN.1 OCTET STRING type, value a byte[];
// a constructed (BER) encoding is read as the concatenation of its parts.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OCTET_STRING extends ASN1Object {

	private byte[] value = new byte[0];

	public OCTET_STRING() {
		asnType = ASN.OCTET_STRING;
	}

	public OCTET_STRING(byte[] value) {
		this();
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/** The whole octets, also of a value that came in several constructed parts. */
	public byte[] getWholeValue() throws IOException {
		return value;
	}

	public void setValue(Object value) {
		this.value = (byte[]) value;
	}

	protected byte[] encodeValue() {
		return value;
	}

	protected void decodeValue(byte[] content) throws CodingException {
		if (!constructed) {
			value = content;
			return;
		}
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		for (ASN1Object part : DerCoder.decodeAll(content)) {
			if (!(part instanceof OCTET_STRING))
				throw new CodingException("Constructed OCTET STRING with a part of type " + part.getAsnType());
			whole.writeBytes(((OCTET_STRING) part).value);
		}
		value = whole.toByteArray();
		constructed = false;
	}
}
