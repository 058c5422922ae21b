package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * The info type carrying the certificate-type policy of the user; its value is read by
 * x509.policies.EntrustCertTypeSettings.
 */
public class EntrustCertPolicy {

	/**
	 * Arc .2 of the shared info type arc.
	 */
	public static final ObjectID oid = new ObjectID(EntrustClientInfo.arc + ".2", "EntrustCertPolicy");

	private final ASN1Object policy;

	public EntrustCertPolicy(ASN1Object policy) {
		this.policy = policy;
	}

	public ASN1Object getCertPolicy() {
		return policy;
	}

	/**
	 * The value is passed through unparsed, so it encodes back exactly as it was given.
	 */
	public ASN1Object toASN1Object() {
		return policy;
	}
}
