// Stand-in for the missing IAIK class iaik.x509.extensions.ExtendedKeyUsage: the X.509 extended key usage
// extension, SEQUENCE OF KeyPurposeId.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class ExtendedKeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");

	private ObjectID[] purposes = new ObjectID[0];

	/**
	 * Only this empty constructor exists; IAIK's class can also be built from key purpose
	 * identifiers.
	 */
	public ExtendedKeyUsage() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public ObjectID[] getKeyPurposeIDs() {
		return purposes;
	}

	public void init(ASN1Object value) throws X509ExtensionException {
		try {
			purposes = new ObjectID[value.countComponents()];
			for (int i = 0; i < purposes.length; i++)
				purposes[i] = (ObjectID) value.getComponentAt(i);
		} catch (CodingException | ClassCastException e) {
			throw new X509ExtensionException("Bad ExtendedKeyUsage: " + e);
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		for (ObjectID p : purposes)
			seq.addComponent(p);
		return seq;
	}
}
