/*
 * Holds a MAC over a public key with its algorithm, built from both values or decoded from a
 * two-component SEQUENCE that is then returned unchanged on encoding.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/** PKMACValue ::= SEQUENCE { algId AlgorithmIdentifier, value BIT STRING } (RFC 2511). */
public class PKMACValue {

	private AlgorithmID algId;
	private byte[] value;
	private ASN1Object encoding;

	public PKMACValue(AlgorithmID algId, byte[] value) {
		this.algId = algId;
		this.value = value;
	}

	public PKMACValue(ASN1Object obj) throws CodingException {
		algId = new AlgorithmID(obj.getComponentAt(0));
		value = (byte[]) obj.getComponentAt(1).getValue();
		encoding = obj;
	}

	/**
	 * Only a value built from its parts is encoded anew, with the algorithm's encoding first and
	 * the MAC bytes second.
	 */
	public ASN1Object toASN1Object() {
		if (encoding != null)
			return encoding;
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(algId.toASN1Object());
		seq.addComponent(new BIT_STRING(value));
		return seq;
	}
}
