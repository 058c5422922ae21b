// Part of the stand-in for the missing IAIK package iaik.asn1: holds an object of a tag this stand-in has
// no class for, keeping its content octets so that it encodes back unchanged.
package iaik.asn1;

class RawObject extends ASN1Object {

	private byte[] content = new byte[0];

	RawObject(ASN type) {
		asnType = type;
	}

	public Object getValue() {
		return content.clone();
	}

	public void setValue(Object value) {
		content = ((byte[]) value).clone();
	}

	protected byte[] encodeValue() {
		return content;
	}

	protected void decodeValue(byte[] content) {
		this.content = content;
	}
}
