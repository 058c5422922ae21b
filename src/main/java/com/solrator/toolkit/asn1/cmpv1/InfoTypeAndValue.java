package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * InfoTypeAndValue ::= SEQUENCE { infoType OBJECT IDENTIFIER, infoValue ANY DEFINED BY infoType OPTIONAL }
 * (RFC 2510). A value of null asks for the information of that type.
 */
public class InfoTypeAndValue {

	private ObjectID type;
	private ASN1Object value;

	public InfoTypeAndValue(ObjectID type) {
		this(type, null);
	}

	public InfoTypeAndValue(ObjectID type, ASN1Object value) {
		this.type = type;
		this.value = value;
	}

	public InfoTypeAndValue(ASN1Object obj) throws CodingException {
		// A first component that is not an OBJECT IDENTIFIER fails with ClassCastException.
		type = (ObjectID) obj.getComponentAt(0);
		// An absent infoValue becomes null, the same as a request for that type. toASN1Object
		// leaves it out again.
		value = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
	}

	public ObjectID getType() {
		return type;
	}

	public ASN1Object getValue() {
		return value;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(type);
		if (value != null)
			seq.addComponent(value);
		return seq;
	}

	public String toString() {
		return type.getName();
	}
}
