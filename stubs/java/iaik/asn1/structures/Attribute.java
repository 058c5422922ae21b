// Stand-in for the missing IAIK class iaik.asn1.structures.Attribute: an attribute type with a SET of values.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

public class Attribute {

	private final ObjectID type;
	private final ASN1Object[] values;

	public Attribute(ObjectID type, ASN1Object[] values) {
		this.type = type;
		this.values = values;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(type);
		SET set = new SET();
		for (ASN1Object v : values)
			set.addComponent(v);
		seq.addComponent(set);
		return seq;
	}
}
