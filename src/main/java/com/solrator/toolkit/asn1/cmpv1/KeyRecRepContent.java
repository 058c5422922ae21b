package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

/**
 * KeyRecRepContent ::= SEQUENCE { status PKIStatusInfo, newSigCert [0] Certificate OPTIONAL,
 * caCerts [1] SEQUENCE SIZE (1..MAX) OF Certificate OPTIONAL,
 * keyPairHist [2] SEQUENCE SIZE (1..MAX) OF CertifiedKeyPair OPTIONAL } (RFC 2510), the body of krp.
 * Each CertifiedKeyPair of the history is held as a CertResponse (its certificate and private key).
 */
public class KeyRecRepContent {

	/**
	 * Always present; the constructor reads it from the first component before any tagged field.
	 */
	private PKIStatusInfo status;
	private X509Certificate newSigCert;
	private X509Certificate[] caCerts;
	private CertResponse[] keyPairHist;

	/**
	 * Component 0 is the status. Each later component is an explicit tag, and only its inner value
	 * is decoded. Tags other than 0, 1 and 2 are skipped.
	 */
	public KeyRecRepContent(ASN1Object obj) throws CodingException {
		status = new PKIStatusInfo(obj.getComponentAt(0));
		for (int i = 1; i < obj.countComponents(); i++) {
			ASN1Object c = obj.getComponentAt(i);
			ASN1Object v = (ASN1Object) c.getValue();
			int tag = c.getAsnType().getTag();
			if (tag == 0)
				newSigCert = CAProtEncCert.certificate(v);
			else if (tag == 1)
				caCerts = PKIMessage.certificates(v);
			else if (tag == 2) {
				// An empty history sequence gives an empty array, not null.
				keyPairHist = new CertResponse[v.countComponents()];
				for (int j = 0; j < keyPairHist.length; j++) {
					// Each entry takes its position as its request id and shares the one status
					// object of the reply.
					keyPairHist[j] = new CertResponse(j, status);
					keyPairHist[j].setCertifiedKeyPair(v.getComponentAt(j));
				}
			}
		}
	}

	public PKIStatusInfo getStatus() {
		return status;
	}

	/** The new signing certificate, null if absent. */
	public X509Certificate getNewSigCert() {
		return newSigCert;
	}

	/** The CA certificates, null if absent. */
	public X509Certificate[] getCaCerts() {
		return caCerts;
	}

	/** The recovered key pairs, null if absent. */
	public CertResponse[] getKeyPairHist() {
		return keyPairHist;
	}
}
