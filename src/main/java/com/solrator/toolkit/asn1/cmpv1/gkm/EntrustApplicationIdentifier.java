package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * The info type naming the client application in the header of its requests:
 * ApplicationIdentifier ::= SEQUENCE { type OCTET STRING, name UTF8String OPTIONAL }.
 */
public class EntrustApplicationIdentifier {

	/**
	 * Arc .7 of the shared info type arc.
	 */
	public static final ObjectID oid = new ObjectID(EntrustClientInfo.arc + ".7", "EntrustApplicationIdentifier");

	private final byte[] type;
	private String applicationName;

	/**
	 * type is required. The name is added only if set.
	 */
	public EntrustApplicationIdentifier(byte[] type) {
		this.type = type;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new OCTET_STRING(type));
		// Without a name, the sequence has the type alone.
		if (applicationName != null)
			seq.addComponent(new UTF8String(applicationName));
		return seq;
	}
}
