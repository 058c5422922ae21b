// Stand-in for the missing IAIK class iaik.x509.V3Extension: base of the X.509 v3 extension types; a subclass
// names its object identifier and maps its value (the contents of extnValue) to and from ASN.1.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public abstract class V3Extension {

	private boolean critical;

	public abstract ObjectID getObjectID();

	/** Sets this extension from its decoded value. */
	public abstract void init(ASN1Object value) throws X509ExtensionException;

	/** The value of this extension. */
	public abstract ASN1Object toASN1Object() throws X509ExtensionException;

	public boolean isCritical() {
		return critical;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	public int hashCode() {
		return getObjectID().hashCode();
	}
}
