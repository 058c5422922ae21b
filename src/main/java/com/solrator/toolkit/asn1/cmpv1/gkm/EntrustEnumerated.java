/*
 * Base of the ENUMERATED info values: it holds the int, encodes it as ENUMERATED, and uses each
 * subclass's names() for toString.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import java.math.BigInteger;

/** Common base of the ENUMERATED values of the general key management info types. */
abstract class EntrustEnumerated {

	private final int value;

	EntrustEnumerated(int value) {
		this.value = value;
	}

	EntrustEnumerated(ASN1Object obj) throws CodingException {
		// Rejects any other type, even an INTEGER with the same number.
		if (!(obj instanceof ENUMERATED))
			throw new CodingException("ENUMERATED expected, found " + obj.getAsnType());
		value = ((BigInteger) obj.getValue()).intValue();
	}

	abstract String[] names();

	public int getValue() {
		return value;
	}

	public ASN1Object toASN1Object() {
		return new ENUMERATED(value);
	}

	public boolean equals(Object o) {
		// Comparing exact classes keeps an event reason and a state with the same number unequal.
		return o != null && o.getClass() == getClass() && ((EntrustEnumerated) o).value == value;
	}

	public int hashCode() {
		return value;
	}

	public String toString() {
		// Values without a name print as their number.
		return value >= 0 && value < names().length ? names()[value] : String.valueOf(value);
	}
}
