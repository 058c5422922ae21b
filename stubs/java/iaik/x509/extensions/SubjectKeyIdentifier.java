// Stand-in for the missing IAIK class iaik.x509.extensions.SubjectKeyIdentifier: the X.509 subject key
// identifier extension (an OCTET STRING).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class SubjectKeyIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

	private byte[] keyIdentifier;

	/**
	 * Only this empty constructor exists; IAIK's also takes the identifier bytes.
	 */
	public SubjectKeyIdentifier() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public byte[] get() {
		return keyIdentifier;
	}

	public void init(ASN1Object value) throws X509ExtensionException {
		if (!(value instanceof OCTET_STRING))
			throw new X509ExtensionException("SubjectKeyIdentifier is no OCTET STRING");
		keyIdentifier = (byte[]) ((OCTET_STRING) value).getValue();
	}

	public ASN1Object toASN1Object() {
		return new OCTET_STRING(keyIdentifier);
	}
}
