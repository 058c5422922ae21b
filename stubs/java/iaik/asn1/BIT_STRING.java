// Stand-in for the missing IAIK class iaik.asn1.BIT_STRING: the ASN.1 BIT STRING type. The value is the
// packed bits, the first bit the high bit of byte 0.
package iaik.asn1;

public class BIT_STRING extends ASN1Object {

	private byte[] value = new byte[0];
	private int unusedBits;

	public BIT_STRING() {
		asnType = ASN.BIT_STRING;
	}

	public BIT_STRING(byte[] value) {
		this();
		this.value = value;
	}

	public BIT_STRING(boolean[] bits) {
		this();
		value = new byte[(bits.length + 7) / 8];
		for (int i = 0; i < bits.length; i++)
			if (bits[i])
				value[i / 8] |= 0x80 >> (i % 8);
		unusedBits = value.length * 8 - bits.length;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = (byte[]) value;
		unusedBits = 0;
	}

	protected byte[] encodeValue() {
		byte[] content = new byte[value.length + 1];
		content[0] = (byte) unusedBits;
		System.arraycopy(value, 0, content, 1, value.length);
		return content;
	}

	protected void decodeValue(byte[] content) throws CodingException {
		if (constructed || content.length == 0 || content[0] > 7 || (content.length == 1 && content[0] != 0))
			throw new CodingException("Bad BIT STRING encoding");
		unusedBits = content[0];
		value = java.util.Arrays.copyOfRange(content, 1, content.length);
	}
}
