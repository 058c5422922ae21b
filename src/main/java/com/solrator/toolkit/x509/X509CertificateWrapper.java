package com.solrator.toolkit.x509;

import com.solrator.toolkit.util.PEMString;

import iaik.asn1.DerCoder;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

/** Names a certificate the way the key history does: Base64 of the DER issuer name, a comma, the serial. */
public class X509CertificateWrapper {

	private final X509Certificate certificate;

	public X509CertificateWrapper(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public String getHistoryName() {
		// The issuer name is DER encoded, then Base64, then formatted by PEMString. The serial
		// follows the comma in decimal.
		String issuer = Util.toASCIIString(Util.Base64Encode(DerCoder.encode(certificate.getIssuerDN().toASN1Object())));
		return new PEMString(issuer).getPemString() + "," + certificate.getSerialNumber();
	}
}
