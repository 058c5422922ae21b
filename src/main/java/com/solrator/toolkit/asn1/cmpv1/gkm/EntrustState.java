/*
 * Defines the user states as constants on the enumerated base; a decoded state matches the
 * constant of its value through equals, not ==.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/** The state of a user at the Security Manager: State ::= ENUMERATED { active (0), disabled (1), ... }. */
public final class EntrustState extends EntrustEnumerated {

	/**
	 * Positions match the constant values; for example, names[3] is "exported" for value 3.
	 */
	private static final String[] names = { "active", "disabled", "exporthold", "exported", "importkr" };

	public static final EntrustState active = new EntrustState(0);
	public static final EntrustState disabled = new EntrustState(1);
	public static final EntrustState exporthold = new EntrustState(2);
	public static final EntrustState exported = new EntrustState(3);
	public static final EntrustState importkr = new EntrustState(4);

	private EntrustState(int value) {
		super(value);
	}

	public EntrustState(ASN1Object obj) throws CodingException {
		super(obj);
	}

	String[] names() {
		return names;
	}
}
