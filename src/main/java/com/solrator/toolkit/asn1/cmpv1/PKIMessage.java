/*
 * Decodes and encodes a whole CMP message, passing the header and body to PKIHeader and PKIBody
 * and handling the protection bits and extra certificates here. Static helpers convert certificate
 * sequences for other classes of the package. Decoding turns runtime failures into
 * CodingException, and encoding turns CodingException into IllegalStateException, so callers of
 * toASN1Object need not handle a checked exception.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

/**
 * PKIMessage ::= SEQUENCE { header PKIHeader, body PKIBody, protection [0] PKIProtection OPTIONAL,
 * extraCerts [1] SEQUENCE SIZE (1..MAX) OF Certificate OPTIONAL } (RFC 2510). A message without
 * protection and extra certificates encodes as the ProtectedPart the protection is computed over.
 */
public class PKIMessage {

	private PKIHeader header;
	private PKIBody body;
	private byte[] protection;
	private X509Certificate[] extraCerts;

	public PKIMessage(PKIHeader header, PKIBody body) {
		this.header = header;
		this.body = body;
	}

	public PKIMessage(ASN1Object obj) throws CodingException {
		try {
			header = new PKIHeader(obj.getComponentAt(0));
			body = new PKIBody(obj.getComponentAt(1));
			// Components after the body are told apart by their context tag, and tags other than 0
			// and 1 are ignored.
			for (int i = 2; i < obj.countComponents(); i++) {
				ASN1Object c = obj.getComponentAt(i);
				ASN1Object v = (ASN1Object) c.getValue();
				if (c.getAsnType().getTag() == 0)
					protection = (byte[]) ((BIT_STRING) v).getValue();
				else if (c.getAsnType().getTag() == 1)
					extraCerts = certificates(v);
			}
		} catch (RuntimeException e) {
			// Failed casts and index errors from a malformed structure arrive as RuntimeException
			// and are reported as a CodingException instead.
			throw new CodingException("Not a PKIMessage: " + e);
		}
	}

	/**
	 * Decodes each element with CAProtEncCert.certificate, so an empty SEQUENCE gives an empty
	 * array.
	 */
	static X509Certificate[] certificates(ASN1Object seq) throws CodingException {
		X509Certificate[] certs = new X509Certificate[seq.countComponents()];
		for (int i = 0; i < certs.length; i++)
			certs[i] = CAProtEncCert.certificate(seq.getComponentAt(i));
		return certs;
	}

	static ASN1Object toASN1Object(X509Certificate[] certs) throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < certs.length; i++)
			seq.addComponent(certs[i].toASN1Object());
		return seq;
	}

	public PKIHeader getHeader() {
		return header;
	}

	public PKIBody getBody() {
		return body;
	}

	public byte[] getProtection() {
		return protection;
	}

	public void setProtection(byte[] protection) {
		this.protection = protection;
	}

	/** The extra certificates, null if there are none. */
	public X509Certificate[] getExtraCerts() {
		return extraCerts;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		try {
			seq.addComponent(header.toASN1Object());
			seq.addComponent(body.toASN1Object());
			// Protection and extraCerts are appended only when set, so a message built from a
			// header and body alone has exactly two components.
			if (protection != null)
				seq.addComponent(new CON_SPEC(0, new BIT_STRING(protection)));
			if (extraCerts != null)
				seq.addComponent(new CON_SPEC(1, toASN1Object(extraCerts)));
		} catch (CodingException e) {
			throw new IllegalStateException("Cannot encode the PKIMessage: " + e.getMessage(), e);
		}
		return seq;
	}
}
