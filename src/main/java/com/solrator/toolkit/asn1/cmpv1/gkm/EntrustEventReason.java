/*
 * Defines the event reasons as shared constants on the enumerated base; decoding builds a new
 * instance, which equals the matching constant but is not the same object.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/** The reason of a key management event: EventReason ::= ENUMERATED { other (0), nearExpired (1), ... }. */
public final class EntrustEventReason extends EntrustEnumerated {

	/**
	 * The index is the encoded value, so names[5], "expired", matches the constant built with 5; a
	 * value past the end prints as its number.
	 */
	private static final String[] names = { "other", "nearExpired", "defnUpdate", "dnChange", "forceUpdate",
			"expired", "revoked", "newCertDefn", "typeChange" };

	public static final EntrustEventReason other = new EntrustEventReason(0);
	public static final EntrustEventReason nearExpired = new EntrustEventReason(1);
	public static final EntrustEventReason defnUpdate = new EntrustEventReason(2);
	public static final EntrustEventReason dnChange = new EntrustEventReason(3);
	public static final EntrustEventReason forceUpdate = new EntrustEventReason(4);
	public static final EntrustEventReason expired = new EntrustEventReason(5);
	public static final EntrustEventReason revoked = new EntrustEventReason(6);
	public static final EntrustEventReason newCertDefn = new EntrustEventReason(7);
	public static final EntrustEventReason typeChange = new EntrustEventReason(8);

	/**
	 * Private, so outside code gets reasons by number only through decoding.
	 */
	private EntrustEventReason(int value) {
		super(value);
	}

	public EntrustEventReason(ASN1Object obj) throws CodingException {
		super(obj);
	}

	String[] names() {
		return names;
	}
}
