// Stand-in for the missing IAIK class iaik.x509.extensions.PrivateKeyUsagePeriod: the X.509 private key usage
// period extension, SEQUENCE { notBefore [0] IMPLICIT GeneralizedTime OPTIONAL, notAfter [1] ... OPTIONAL }.
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Date;

public class PrivateKeyUsagePeriod extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.16", "PrivateKeyUsagePeriod");

	private Date notBefore;
	private Date notAfter;

	/**
	 * Only this empty constructor exists; IAIK's class can also be built from the two dates.
	 */
	public PrivateKeyUsagePeriod() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	/** Null if absent. */
	public Date getNotBefore() {
		return notBefore;
	}

	/** Null if absent. */
	public Date getNotAfter() {
		return notAfter;
	}

	public void init(ASN1Object value) throws X509ExtensionException {
		try {
			notBefore = notAfter = null;
			for (int i = 0; i < value.countComponents(); i++) {
				CON_SPEC c = (CON_SPEC) value.getComponentAt(i);
				c.forceImplicitlyTagged(ASN.GeneralizedTime);
				Date d = ((GeneralizedTime) c.getValue()).getDate();
				if (c.getAsnType().getTag() == 0)
					notBefore = d;
				else
					notAfter = d;
			}
		} catch (CodingException | ClassCastException e) {
			throw new X509ExtensionException("Bad PrivateKeyUsagePeriod: " + e);
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		if (notBefore != null)
			seq.addComponent(new CON_SPEC(0, new GeneralizedTime(notBefore), true));
		if (notAfter != null)
			seq.addComponent(new CON_SPEC(1, new GeneralizedTime(notAfter), true));
		return seq;
	}
}
