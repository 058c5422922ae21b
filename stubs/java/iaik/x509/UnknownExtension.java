// Part of the stand-in for the missing IAIK package iaik.x509: an extension of a type without its own class.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

class UnknownExtension extends V3Extension {

	private final ObjectID oid;
	private ASN1Object value;

	UnknownExtension(ObjectID oid) {
		this.oid = oid;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public void init(ASN1Object value) {
		this.value = value;
	}

	public ASN1Object toASN1Object() {
		return value;
	}
}
