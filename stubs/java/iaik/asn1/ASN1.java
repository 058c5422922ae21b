// Stand-in for the missing IAIK class iaik.asn1.ASN1: an ASN.1 object together with its DER encoding.
package iaik.asn1;

public class ASN1 {

	private final ASN1Object object;
	private final byte[] encoding;

	public ASN1(ASN1Object object) throws CodingException {
		this.object = object;
		this.encoding = DerCoder.encode(object);
	}

	/** Parses a DER (or BER) encoding. */
	public ASN1(byte[] encoding) throws CodingException {
		this.object = DerCoder.decode(encoding);
		this.encoding = DerCoder.encode(object);
	}

	/** The DER encoding. */
	public byte[] toByteArray() {
		return encoding.clone();
	}
}
