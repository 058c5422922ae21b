/*
 * Holds a PKIStatusInfo, converts the failInfo BIT STRING to and from an int bit mask, and renders
 * the whole as text. A failInfo of -1 means absent, and both the encoder and toMessageString test
 * failInfo >= 0 before using it.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * PKIStatusInfo ::= SEQUENCE { status PKIStatus, statusString PKIFreeText OPTIONAL,
 * failInfo PKIFailureInfo OPTIONAL } (RFC 2510). The failure bits are held as an int, bit n of the
 * BIT STRING being 1 &lt;&lt; n.
 */
public class PKIStatusInfo {

	public static final int accepted = 0;
	public static final int grantedWithMods = 1;
	public static final int rejection = 2;
	public static final int waiting = 3;
	public static final int revocationWarning = 4;
	public static final int revocationNotification = 5;
	public static final int keyUpdateWarning = 6;

	private static final String[] statusName = { "accepted", "grantedWithMods", "rejection", "waiting",
			"revocationWarning", "revocationNotification", "keyUpdateWarning" };

	private int status;
	private String[] statusString;
	/**
	 * -1 marks absence, while a present but all-zero BIT STRING decodes to 0 and stays present.
	 */
	private int failInfo = -1;

	public PKIStatusInfo(int status) {
		this.status = status;
	}

	public PKIStatusInfo(ASN1Object obj) throws CodingException {
		status = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
		for (int i = 1; i < obj.countComponents(); i++) {
			ASN1Object c = obj.getComponentAt(i);
			// The two optional components differ in type, so a BIT STRING is taken as failInfo and
			// anything else as statusString.
			if (c instanceof BIT_STRING) {
				byte[] bits = (byte[]) c.getValue();
				failInfo = 0;
				// Bit b counts from the most significant bit of the first byte, so bytes {0x40}
				// set b = 1 and give failInfo = 2; only the first 32 bits are read.
				for (int b = 0; b < 32 && b < bits.length * 8; b++)
					if ((bits[b / 8] & (0x80 >> (b % 8))) != 0)
						failInfo |= 1 << b;
			} else
				statusString = PKIFreeText.decode(c);
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatusString(String[] statusString) {
		this.statusString = statusString;
	}

	/** The failure bits, -1 if the failInfo is absent. */
	public int getFailInfo() {
		return failInfo;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(status));
		if (statusString != null)
			seq.addComponent(PKIFreeText.toASN1Object(statusString));
		if (failInfo >= 0) {
			// The length is one past the highest set bit, so trailing zero bits are not written:
			// failInfo = 5 gives {true, false, true}, and 0 gives an empty BIT STRING.
			boolean[] bits = new boolean[32 - Integer.numberOfLeadingZeros(failInfo)];
			for (int b = 0; b < bits.length; b++)
				bits[b] = (failInfo & (1 << b)) != 0;
			seq.addComponent(new BIT_STRING(bits));
		}
		return seq;
	}

	public String toMessageString() {
		StringBuffer sb = new StringBuffer("status = ");
		// Codes outside the name table print as their number.
		sb.append(status >= 0 && status < statusName.length ? statusName[status] : String.valueOf(status));
		if (statusString != null)
			sb.append(", text = '").append(PKIFreeText.toString(statusString)).append("'");
		if (failInfo >= 0)
			sb.append(", failInfo = 0x").append(Integer.toHexString(failInfo));
		return sb.toString();
	}

	public String toString() {
		return toMessageString();
	}
}
