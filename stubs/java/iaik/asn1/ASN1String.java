// Part of the stand-in for the missing IAIK package iaik.asn1: common base of the character string types.
package iaik.asn1;

import java.nio.charset.Charset;

abstract class ASN1String extends ASN1Object {

	private String value;
	private byte[] decoded; // the octets read, encoded again unchanged until setValue
	private final Charset charset;

	ASN1String(ASN type, Charset charset, String value) {
		asnType = type;
		this.charset = charset;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = (String) value;
		decoded = null;
	}

	protected byte[] encodeValue() {
		return decoded != null ? decoded : value.getBytes(charset);
	}

	protected void decodeValue(byte[] content) throws CodingException {
		if (constructed)
			throw new CodingException("Constructed " + asnType + " not supported");
		value = new String(content, charset);
		decoded = content;
	}
}
