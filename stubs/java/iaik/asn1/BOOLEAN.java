// Stand-in for the missing IAIK class iaik.asn1.BOOLEAN: the ASN.1 BOOLEAN type, value a Boolean.
package iaik.asn1;

public class BOOLEAN extends ASN1Object {

	private boolean value;

	public BOOLEAN() {
		asnType = ASN.BOOLEAN;
	}

	public BOOLEAN(boolean value) {
		this();
		this.value = value;
	}

	public Object getValue() {
		return Boolean.valueOf(value);
	}

	public void setValue(Object value) {
		this.value = (Boolean) value;
	}

	protected byte[] encodeValue() {
		return new byte[] { (byte) (value ? 0xff : 0) };
	}

	protected void decodeValue(byte[] content) throws CodingException {
		if (content.length != 1)
			throw new CodingException("BOOLEAN must have one content octet");
		value = content[0] != 0;
	}
}
