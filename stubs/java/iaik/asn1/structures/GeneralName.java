// Stand-in for the missing IAIK class iaik.asn1.structures.GeneralName: one X.509 GeneralName choice.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

public class GeneralName {

	public static final int rfc822Name = 1;
	public static final int dNSName = 2;
	public static final int directoryName = 4;
	public static final int uniformResourceIdentifier = 6;
	public static final int iPAddress = 7;
	public static final int registeredID = 8;

	private final int type;
	private final Object name;

	/** name: a Name for directoryName, a String for the IA5 forms, byte[] for iPAddress, ObjectID for registeredID. */
	public GeneralName(int type, Object name) {
		this.type = type;
		this.name = name;
	}

	/** Decodes a GeneralName (a context-specific tagged value). */
	public GeneralName(ASN1Object obj) throws CodingException {
		CON_SPEC c = (CON_SPEC) obj;
		type = c.getAsnType().getTag();
		// This stub decodes only the six types declared above and throws a CodingException for the
		// others, such as otherName (0), x400Address (3) and ediPartyName (5), which IAIK's
		// GeneralName also defines as types.
		switch (type) {
		case directoryName:
			name = new Name((ASN1Object) c.getValue());
			break;
		case rfc822Name:
		case dNSName:
		case uniformResourceIdentifier:
			c.forceImplicitlyTagged(iaik.asn1.ASN.IA5String);
			name = ((ASN1Object) c.getValue()).getValue();
			break;
		case iPAddress:
			c.forceImplicitlyTagged(iaik.asn1.ASN.OCTET_STRING);
			name = ((ASN1Object) c.getValue()).getValue();
			break;
		case registeredID:
			c.forceImplicitlyTagged(iaik.asn1.ASN.ObjectID);
			name = c.getValue();
			break;
		default:
			throw new CodingException("GeneralName type " + type + " not supported");
		}
	}

	public Object getName() {
		return name;
	}

	public ASN1Object toASN1Object() {
		switch (type) {
		case directoryName:
			return new CON_SPEC(type, ((Name) name).toASN1Object());
		case iPAddress:
			return new CON_SPEC(type, new OCTET_STRING((byte[]) name), true);
		case registeredID:
			return new CON_SPEC(type, (ObjectID) name, true);
		default:
			return new CON_SPEC(type, new IA5String((String) name), true);
		}
	}

	public String toString() {
		return String.valueOf(name);
	}
}
