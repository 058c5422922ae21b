package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** The reason given with a certificate request (a regInfo entry): ReqReason ::= EventReason. */
public class EntrustReqReason {

	/**
	 * Arc .8 of the shared info type arc.
	 */
	public static final ObjectID oid = new ObjectID(EntrustClientInfo.arc + ".8", "EntrustReqReason");

	private final EntrustEventReason reason;

	public EntrustReqReason(EntrustEventReason reason) {
		this.reason = reason;
	}

	/**
	 * Encodes as the bare ENUMERATED of the reason.
	 */
	public ASN1Object toASN1Object() {
		return reason.toASN1Object();
	}
}
