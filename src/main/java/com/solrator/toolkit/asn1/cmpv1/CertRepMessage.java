package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

/**
 * CertRepMessage ::= SEQUENCE { caPubs [1] SEQUENCE SIZE (1..MAX) OF Certificate OPTIONAL,
 * response SEQUENCE OF CertResponse } (RFC 2510), the body of ip, cp, kup and ccp.
 */
public class CertRepMessage {

	private X509Certificate[] caPubs;
	private CertResponse[] responses;

	public CertRepMessage(ASN1Object obj) throws CodingException {
		int i = 0;
		// caPubs is the only tagged field, so a CON_SPEC in front means it is present.
		if (obj.getComponentAt(0) instanceof CON_SPEC)
			caPubs = PKIMessage.certificates((ASN1Object) obj.getComponentAt(i++).getValue());
		ASN1Object seq = obj.getComponentAt(i);
		responses = new CertResponse[seq.countComponents()];
		for (int j = 0; j < responses.length; j++)
			responses[j] = new CertResponse(seq.getComponentAt(j));
	}

	/** The CA certificates, null if absent. */
	public X509Certificate[] getCaPubs() {
		return caPubs;
	}

	public CertResponse[] getResponses() {
		return responses;
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		// A null caPubs leaves out the [1] field.
		if (caPubs != null)
			seq.addComponent(new CON_SPEC(1, PKIMessage.toASN1Object(caPubs)));
		SEQUENCE rsp = new SEQUENCE();
		for (int i = 0; i < responses.length; i++)
			rsp.addComponent(responses[i].toASN1Object());
		seq.addComponent(rsp);
		return seq;
	}
}
