// Stand-in for the missing IAIK class iaik.asn1.ASN1Object: the base of every ASN.1 value. A subclass sets
// asnType in its constructor and gives its DER content octets through encodeValue/decodeValue.
package iaik.asn1;

public abstract class ASN1Object {

	protected ASN asnType;
	protected boolean constructed;

	public ASN getAsnType() {
		return asnType;
	}

	public boolean isConstructed() {
		return constructed;
	}

	public abstract Object getValue();

	public abstract void setValue(Object value);

	/** The content octets of the DER encoding (without tag and length). */
	protected abstract byte[] encodeValue();

	/** Sets this object from the content octets of its DER encoding. */
	protected abstract void decodeValue(byte[] content) throws CodingException;

	public int countComponents() {
		return 0;
	}

	public ASN1Object getComponentAt(int index) throws CodingException {
		throw new CodingException(asnType + " has no components");
	}

	public String toString() {
		return asnType + ": " + getValue();
	}
}
