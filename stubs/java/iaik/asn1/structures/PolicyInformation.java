// Stand-in for the missing IAIK class iaik.asn1.structures.PolicyInformation: one policy of the X.509
// certificate policies extension.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class PolicyInformation {

	private final ObjectID policyIdentifier;

	public PolicyInformation(ObjectID policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}

	public ObjectID getPolicyIdentifier() {
		return policyIdentifier;
	}

	public String toString() {
		return policyIdentifier.getID();
	}
}
