// Stand-in for the missing IAIK class iaik.x509.extensions.CertificatePolicies: the X.509 certificate
// policies extension, SEQUENCE OF PolicyInformation (the policy identifiers are read, qualifiers kept).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class CertificatePolicies extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

	private ASN1Object value;
	private PolicyInformation[] policies;

	public CertificatePolicies() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public PolicyInformation[] getPolicyInformation() {
		return policies;
	}

	public void init(ASN1Object value) throws X509ExtensionException {
		try {
			this.value = value;
			// Each PolicyInformation gets only the policy identifier, unlike IAIK, which also
			// parses the policy qualifiers.
			policies = new PolicyInformation[value.countComponents()];
			for (int i = 0; i < policies.length; i++)
				policies[i] = new PolicyInformation((ObjectID) value.getComponentAt(i).getComponentAt(0));
		} catch (CodingException | ClassCastException e) {
			throw new X509ExtensionException("Bad CertificatePolicies: " + e);
		}
	}

	public ASN1Object toASN1Object() {
		return value;
	}
}
