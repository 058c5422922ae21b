package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * CertResponse ::= SEQUENCE { certReqId INTEGER, status PKIStatusInfo,
 * certifiedKeyPair CertifiedKeyPair OPTIONAL, rspInfo OCTET STRING OPTIONAL };
 * CertifiedKeyPair ::= SEQUENCE { certOrEncCert CertOrEncCert, privateKey [0] EncryptedValue OPTIONAL, ... };
 * CertOrEncCert ::= CHOICE { certificate [0] Certificate, encryptedCert [1] EncryptedValue } (RFC 2510).
 */
public class CertResponse {

	private int certReqId;
	private PKIStatusInfo status;
	private X509Certificate certificate;
	private EncryptedValue encryptedCert;
	private EncryptedValue privateKey;

	public CertResponse(int certReqId, PKIStatusInfo status) {
		this.certReqId = certReqId;
		this.status = status;
	}

	public CertResponse(ASN1Object obj) throws CodingException {
		// Only the low 32 bits of a larger certReqId are kept.
		certReqId = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
		status = new PKIStatusInfo(obj.getComponentAt(1));
		// Only a SEQUENCE at index 2 is a CertifiedKeyPair. An rspInfo OCTET STRING there is
		// skipped.
		if (obj.countComponents() > 2 && obj.getComponentAt(2) instanceof SEQUENCE)
			setCertifiedKeyPair(obj.getComponentAt(2));
	}

	/** Takes the certificate and private key of a decoded CertifiedKeyPair. */
	void setCertifiedKeyPair(ASN1Object pair) throws CodingException {
		ASN1Object choice = pair.getComponentAt(0);
		ASN1Object v = (ASN1Object) choice.getValue();
		// CHOICE tag 0 holds a certificate, and any other tag is read as an encryptedCert.
		if (choice.getAsnType().getTag() == 0)
			certificate = CAProtEncCert.certificate(v);
		else
			encryptedCert = new EncryptedValue(v);
		// Only [0] is taken as the private key. Other tagged fields, such as publicationInfo [1],
		// are skipped.
		for (int i = 1; i < pair.countComponents(); i++)
			if (pair.getComponentAt(i).getAsnType().getTag() == 0)
				privateKey = new EncryptedValue((ASN1Object) pair.getComponentAt(i).getValue());
	}

	public int getCertReqId() {
		return certReqId;
	}

	public PKIStatusInfo getStatus() {
		return status;
	}

	/** The certificate issued, null if absent or sent encrypted. */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/** The private key of the certified key pair (generated or recovered by the CA), null if absent. */
	public EncryptedValue getPrivateKey() {
		return privateKey;
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(certReqId));
		seq.addComponent(status.toASN1Object());
		// The pair is written only with a certificate or an encrypted certificate. A private key
		// alone is not written.
		if (certificate != null || encryptedCert != null) {
			SEQUENCE pair = new SEQUENCE();
			// When both are set, the plain certificate is written and encryptedCert is left out.
			pair.addComponent(certificate != null ? new CON_SPEC(0, certificate.toASN1Object())
					: new CON_SPEC(1, encryptedCert.toASN1Object()));
			if (privateKey != null)
				pair.addComponent(new CON_SPEC(0, privateKey.toASN1Object()));
			seq.addComponent(pair);
		}
		return seq;
	}
}
