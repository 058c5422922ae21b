// Stand-in for the missing IAIK class iaik.x509.extensions.BasicConstraints: the X.509 basic constraints
// extension, SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL }.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.math.BigInteger;

public class BasicConstraints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

	private boolean ca;
	private int pathLenConstraint = -1;

	/**
	 * Only this empty constructor exists, so cA stays false until init; IAIK's class also has
	 * constructors taking cA and the path length.
	 */
	public BasicConstraints() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public boolean ca() {
		return ca;
	}

	public void init(ASN1Object value) throws X509ExtensionException {
		try {
			ca = false;
			pathLenConstraint = -1;
			for (int i = 0; i < value.countComponents(); i++) {
				ASN1Object c = value.getComponentAt(i);
				if (c instanceof BOOLEAN)
					ca = (Boolean) c.getValue();
				else
					pathLenConstraint = ((BigInteger) ((INTEGER) c).getValue()).intValue();
			}
		} catch (CodingException | ClassCastException e) {
			throw new X509ExtensionException("Bad BasicConstraints: " + e);
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		if (ca)
			seq.addComponent(new BOOLEAN(true));
		if (pathLenConstraint >= 0)
			seq.addComponent(new INTEGER(pathLenConstraint));
		return seq;
	}
}
