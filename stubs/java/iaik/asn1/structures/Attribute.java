// Stand-in for the missing IAIK class iaik.asn1.structures.Attribute: an attribute type with a SET of values.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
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

	/** Decodes SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. */
	public Attribute(ASN1Object obj) throws CodingException {
		type = (ObjectID) obj.getComponentAt(0);
		ASN1Object set = obj.getComponentAt(1);
		values = new ASN1Object[set.countComponents()];
		for (int i = 0; i < values.length; i++)
			values[i] = set.getComponentAt(i);
	}

	public ObjectID getType() {
		return type;
	}

	public ASN1Object[] getValue() {
		return values;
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
