// Stand-in for the missing IAIK class iaik.asn1.INTEGER: the ASN.1 INTEGER type, value a BigInteger.
package iaik.asn1;

import java.math.BigInteger;

public class INTEGER extends ASN1Object {

	private BigInteger value;
	private byte[] decoded; // the octets read, encoded again unchanged until setValue

	public INTEGER() {
		asnType = ASN.INTEGER;
	}

	public INTEGER(int value) {
		this(BigInteger.valueOf(value));
	}

	public INTEGER(BigInteger value) {
		this();
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = (BigInteger) value;
		decoded = null;
	}

	protected byte[] encodeValue() {
		return decoded != null ? decoded : value.toByteArray();
	}

	protected void decodeValue(byte[] content) throws CodingException {
		if (content.length == 0)
			throw new CodingException("Empty INTEGER");
		value = new BigInteger(content);
		decoded = content;
	}
}
