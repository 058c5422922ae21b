package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/** The info type naming the user's role; its value is a CertInfoId. */
public class EntrustRoleId extends EntrustCertInfoId {

	/**
	 * Arc .5. Equality is inherited from EntrustCertInfoId.
	 */
	public static final ObjectID oid = new ObjectID(EntrustClientInfo.arc + ".5", "EntrustRoleId");

	public EntrustRoleId(ASN1Object obj) throws CodingException {
		super(obj);
	}
}
