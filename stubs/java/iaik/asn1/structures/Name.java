// Stand-in for the missing IAIK class iaik.asn1.structures.Name: an X.500 distinguished name held as its DER
// encoding; the JDK X500Principal gives the string forms, BouncyCastle the attribute lookup.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import java.security.Principal;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Name implements Principal, ASN1Type {

	private byte[] encoded;

	/** The empty name. */
	public Name() {
		encoded = DerCoder.encode(new SEQUENCE());
	}

	/** Parses a name in RFC 2253 (or RFC 1779) form, the most specific part first. */
	public Name(String name) {
		encoded = new X500Principal(name).getEncoded();
	}

	public Name(byte[] der) throws CodingException {
		decode(DerCoder.decode(der));
	}

	public Name(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		byte[] der = DerCoder.encode(obj);
		try {
			X500Name.getInstance(der);
		} catch (IllegalArgumentException e) {
			throw new CodingException("Not a Name: " + e.getMessage());
		}
		encoded = der;
	}

	public ASN1Object toASN1Object() {
		try {
			return DerCoder.decode(encoded);
		} catch (CodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}

	public String getRFC2253String() {
		return new X500Principal(encoded).getName(X500Principal.RFC2253);
	}

	/** The canonical form (RFC 2253, lower case, spaces normalised): equal for equal names. */
	public String getComparableString() {
		return new X500Principal(encoded).getName(X500Principal.CANONICAL);
	}

	/** The values of all attributes of the given type, in the order of the encoding. */
	public String[] getRDNs(ObjectID type) {
		RDN[] rdns = X500Name.getInstance(encoded).getRDNs(new ASN1ObjectIdentifier(type.getID()));
		java.util.List<String> values = new java.util.ArrayList<>();
		for (RDN rdn : rdns)
			for (AttributeTypeAndValue atv : rdn.getTypesAndValues())
				if (atv.getType().getId().equals(type.getID()))
					values.add(IETFUtils.valueToString(atv.getValue()));
		return values.toArray(new String[0]);
	}

	public String getName() {
		return getRFC2253String();
	}

	public boolean equals(Object o) {
		return o instanceof Name && getComparableString().equals(((Name) o).getComparableString());
	}

	public int hashCode() {
		return getComparableString().hashCode();
	}

	public String toString() {
		return getName();
	}
}
