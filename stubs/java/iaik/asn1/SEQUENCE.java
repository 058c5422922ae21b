// Stand-in for the missing IAIK class iaik.asn1.SEQUENCE: the ASN.1 SEQUENCE (OF) type.
package iaik.asn1;

public class SEQUENCE extends ConstructedType {

	public SEQUENCE() {
		asnType = ASN.SEQUENCE;
	}
}
