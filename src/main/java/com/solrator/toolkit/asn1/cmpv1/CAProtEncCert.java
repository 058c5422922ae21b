/*
 * Wraps a certificate carried as an ASN.1 value: the decoded object is DER-encoded and parsed into
 * an X509Certificate, and toASN1Object returns the certificate's own structure. CertResponse
 * reuses the static conversion for its certificate choice.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;

/** The CA protocol encryption certificate info type of RFC 2510 (id-it 1); its value is a Certificate. */
public class CAProtEncCert {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.4.1", "CAProtEncCert");

	private X509Certificate certificate;

	public CAProtEncCert(ASN1Object obj) throws CodingException {
		certificate = certificate(obj);
	}

	static X509Certificate certificate(ASN1Object obj) throws CodingException {
		try {
			return new X509Certificate(DerCoder.encode(obj));
		} catch (CertificateException e) {
			// Parse failures become CodingException, the error type of the ASN.1 decoding that
			// calls this.
			throw new CodingException("Bad certificate: " + e.getMessage());
		}
	}

	public X509Certificate getCAProtEncCert() {
		return certificate;
	}

	public ASN1Object toASN1Object() throws CodingException {
		return certificate.toASN1Object();
	}
}
