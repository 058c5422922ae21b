// Stand-in for the missing IAIK class iaik.x509.extensions.AuthorityKeyIdentifier: the X.509 authority key
// identifier extension; only the key identifier ([0] IMPLICIT OCTET STRING) is read.
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class AuthorityKeyIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

	private ASN1Object value = new SEQUENCE();
	private byte[] keyIdentifier;

	public AuthorityKeyIdentifier() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	/** The key identifier, null if absent. */
	public byte[] getKeyIdentifier() {
		return keyIdentifier;
	}

	public void init(ASN1Object value) throws X509ExtensionException {
		try {
			this.value = value;
			keyIdentifier = null;
			for (int i = 0; i < value.countComponents(); i++) {
				CON_SPEC c = (CON_SPEC) value.getComponentAt(i);
				if (c.getAsnType().getTag() == 0) {
					c.forceImplicitlyTagged(ASN.OCTET_STRING);
					keyIdentifier = (byte[]) ((OCTET_STRING) c.getValue()).getValue();
				}
			}
		} catch (CodingException | ClassCastException e) {
			throw new X509ExtensionException("Bad AuthorityKeyIdentifier: " + e);
		}
	}

	public ASN1Object toASN1Object() {
		return value;
	}
}
