package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * ErrorMsgContent ::= SEQUENCE { pKIStatusInfo PKIStatusInfo, errorCode INTEGER OPTIONAL,
 * errorDetails PKIFreeText OPTIONAL } (RFC 2510), the body of an error message.
 */
public class ErrorMsgContent {

	/**
	 * The failInfo bit (notAuthorized, bit 23 of PKIFailureInfo) with which the Security Manager
	 * rejects a request of a disabled user.
	 */
	public static final int userDisabled = 1 << 23;

	private PKIStatusInfo statusInfo;
	private BigInteger errorCode;
	private String[] errorDetails;

	public ErrorMsgContent(PKIStatusInfo statusInfo) {
		this.statusInfo = statusInfo;
	}

	public ErrorMsgContent(ASN1Object obj) throws CodingException {
		statusInfo = new PKIStatusInfo(obj.getComponentAt(0));
		for (int i = 1; i < obj.countComponents(); i++) {
			ASN1Object c = obj.getComponentAt(i);
			// errorCode is the only INTEGER, so any other component is decoded as PKIFreeText. A
			// repeated component overwrites the earlier one.
			if (c instanceof INTEGER)
				errorCode = (BigInteger) c.getValue();
			else
				errorDetails = PKIFreeText.decode(c);
		}
	}

	public PKIStatusInfo getPKIStatusInfo() {
		return statusInfo;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(statusInfo.toASN1Object());
		// The optional fields are written in ASN.1 order only when set.
		if (errorCode != null)
			seq.addComponent(new INTEGER(errorCode));
		if (errorDetails != null)
			seq.addComponent(PKIFreeText.toASN1Object(errorDetails));
		return seq;
	}

	public String toMessageString() {
		// The status text is followed by ", errorCode = 42" and ", details = '...'" when those
		// fields are present.
		StringBuffer sb = new StringBuffer(statusInfo.toMessageString());
		if (errorCode != null)
			sb.append(", errorCode = ").append(errorCode);
		if (errorDetails != null)
			sb.append(", details = '").append(PKIFreeText.toString(errorDetails)).append("'");
		return sb.toString();
	}
}
