// Stand-in for the missing IAIK class iaik.asn1.ENUMERATED: the ASN.1 ENUMERATED type, value a BigInteger.
package iaik.asn1;

import java.math.BigInteger;

public class ENUMERATED extends ASN1Object {

	private BigInteger value;

	public ENUMERATED() {
		asnType = ASN.ENUMERATED;
	}

	public ENUMERATED(int value) {
		this();
		this.value = BigInteger.valueOf(value);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = (BigInteger) value;
	}

	protected byte[] encodeValue() {
		return value.toByteArray();
	}

	protected void decodeValue(byte[] content) throws CodingException {
		if (content.length == 0)
			throw new CodingException("Empty ENUMERATED");
		value = new BigInteger(content);
	}
}
