package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The info type carrying the client policy settings: ClientInfo ::= SEQUENCE OF SEQUENCE { name UTF8String,
 * value ANY }. The object identifiers of the general key management info types are not given anywhere in
 * this toolkit's sources; they are chosen here once, under the arc below, and shared with the stand-in CA.
 */
public class EntrustClientInfo {

	/** The arc of the info type identifiers: .1 ClientInfo, .2 CertPolicy, .3 EventInfo, .4 EventIdentifier, .5 RoleId, .6 CertType, .7 ApplicationIdentifier, .8 ReqReason. */
	static final String arc = "1.2.840.113533.7.77";

	public static final ObjectID oid = new ObjectID(arc + ".1", "EntrustClientInfo");

	/**
	 * Insertion order is kept, so re-encoding lists the settings in received order.
	 */
	private final Map<String, ASN1Object> settings = new LinkedHashMap<>();

	public EntrustClientInfo(ASN1Object obj) throws CodingException {
		for (int i = 0; i < obj.countComponents(); i++) {
			ASN1Object s = obj.getComponentAt(i);
			// With a duplicate name, the later value wins but keeps the first position.
			settings.put((String) s.getComponentAt(0).getValue(), s.getComponentAt(1));
		}
	}

	/** The value of the named setting, null if it is not set. */
	public ASN1Object getSetting(String name) {
		return settings.get(name);
	}

	/**
	 * Values are written back unchanged as the received ASN1Objects.
	 */
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		for (Map.Entry<String, ASN1Object> e : settings.entrySet()) {
			SEQUENCE s = new SEQUENCE();
			s.addComponent(new UTF8String(e.getKey()));
			s.addComponent(e.getValue());
			seq.addComponent(s);
		}
		return seq;
	}
}
