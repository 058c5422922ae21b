/*
 * Converts PKIFreeText between a String[] and a SEQUENCE of UTF8String, and joins it into one line
 * for display, for PKIHeader and PKIStatusInfo.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/** PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String (RFC 2510), as a String[]. */
final class PKIFreeText {

	private PKIFreeText() {
	}

	static ASN1Object toASN1Object(String[] text) {
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < text.length; i++)
			seq.addComponent(new UTF8String(text[i]));
		return seq;
	}

	static String[] decode(ASN1Object obj) throws CodingException {
		String[] text = new String[obj.countComponents()];
		for (int i = 0; i < text.length; i++)
			text[i] = (String) obj.getComponentAt(i).getValue();
		return text;
	}

	static String toString(String[] text) {
		// Null gives "" and elements are joined by one space, so {"a", "b"} gives "a b".
		return text == null ? "" : String.join(" ", text);
	}
}
