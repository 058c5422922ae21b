// Stand-in for the missing IAIK class iaik.asn1.NULL: the ASN.1 NULL type.
package iaik.asn1;

public class NULL extends ASN1Object {

	public NULL() {
		asnType = ASN.NULL;
	}

	public Object getValue() {
		return null;
	}

	public void setValue(Object value) {
	}

	protected byte[] encodeValue() {
		return new byte[0];
	}

	protected void decodeValue(byte[] content) throws CodingException {
		if (content.length != 0)
			throw new CodingException("NULL must be empty");
	}
}
