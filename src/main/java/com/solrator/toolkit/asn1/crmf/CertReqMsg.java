/*
 * Builds or decodes a certificate request message. A built request is assembled into certReq on
 * the first toASN1Object call and kept, and a decoded one keeps its certReq as read, so later
 * encodings reuse it unchanged. The proof of possession and regInfo sit outside certReq and are
 * encoded again on each call.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

/**
 * CertReqMsg ::= SEQUENCE { certReq CertRequest, pop ProofOfPossession OPTIONAL,
 * regInfo SEQUENCE OF AttributeTypeAndValue OPTIONAL };
 * CertRequest ::= SEQUENCE { certReqId INTEGER, certTemplate CertTemplate, controls Controls OPTIONAL }
 * (RFC 2511). Of the template, subject [5] Name and publicKey [6] SubjectPublicKeyInfo are set and read
 * (without a public key the CA is asked to generate the key pair); the controls added and the regInfo
 * entries are held as InfoTypeAndValue (same shape as AttributeTypeAndValue).
 */
public class CertReqMsg {

	private int certReqId;
	private Name subject;
	/**
	 * The DER encoding of the SubjectPublicKeyInfo, or null to leave the key out of the template.
	 */
	private byte[] publicKey;
	private ProofOfPossession pop;
	private List<InfoTypeAndValue> regInfo = new ArrayList<>();
	private List<InfoTypeAndValue> controls = new ArrayList<>();
	/**
	 * Once set, it is reused as is, so later addControl calls and the fields above no longer
	 * affect the encoding.
	 */
	private ASN1Object certReq;

	public CertReqMsg(int certReqId, Name subject, PublicKey publicKey) {
		this.certReqId = certReqId;
		this.subject = subject;
		this.publicKey = publicKey == null ? null : publicKey.getEncoded();
	}

	public CertReqMsg(ASN1Object obj) throws CodingException {
		certReq = obj.getComponentAt(0);
		certReqId = ((BigInteger) certReq.getComponentAt(0).getValue()).intValue();
		ASN1Object template = certReq.getComponentAt(1);
		for (int i = 0; i < template.countComponents(); i++) {
			// The cast expects every template field to be context-tagged; fields other than
			// subject and publicKey are kept only inside certReq.
			CON_SPEC c = (CON_SPEC) template.getComponentAt(i);
			if (c.getAsnType().getTag() == 5)
				subject = new Name((ASN1Object) c.getValue());
			else if (c.getAsnType().getTag() == 6) {
				// The key field is implicitly tagged, so the parser must be told it holds a
				// SEQUENCE before the value can be encoded as a SubjectPublicKeyInfo.
				c.forceImplicitlyTagged(ASN.SEQUENCE);
				publicKey = DerCoder.encode((ASN1Object) c.getValue());
			}
		}
		for (int i = 1; i < obj.countComponents(); i++) {
			ASN1Object c = obj.getComponentAt(i);
			// The pop is the only context-tagged component after certReq, so anything else is
			// taken as the regInfo SEQUENCE.
			if (c instanceof CON_SPEC)
				pop = new ProofOfPossession(c);
			else
				for (int j = 0; j < c.countComponents(); j++)
					regInfo.add(new InfoTypeAndValue(c.getComponentAt(j)));
		}
	}

	public int getCertReqId() {
		return certReqId;
	}

	public void setProofOfPossession(ProofOfPossession pop) {
		this.pop = pop;
	}

	public void addControl(InfoTypeAndValue control) {
		controls.add(control);
	}

	public ASN1Object toASN1Object() throws CodingException {
		if (certReq == null) {
			SEQUENCE req = new SEQUENCE();
			req.addComponent(new INTEGER(certReqId));
			SEQUENCE template = new SEQUENCE();
			if (subject != null)
				template.addComponent(new CON_SPEC(5, subject.toASN1Object()));
			if (publicKey != null)
				template.addComponent(new CON_SPEC(6, DerCoder.decode(publicKey), true));
			req.addComponent(template);
			if (!controls.isEmpty()) {
				SEQUENCE c = new SEQUENCE();
				for (InfoTypeAndValue i : controls)
					c.addComponent(i.toASN1Object());
				req.addComponent(c);
			}
			certReq = req;
		}
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(certReq);
		if (pop != null)
			seq.addComponent(pop.toASN1Object());
		if (!regInfo.isEmpty()) {
			SEQUENCE info = new SEQUENCE();
			for (InfoTypeAndValue i : regInfo)
				info.addComponent(i.toASN1Object());
			seq.addComponent(info);
		}
		return seq;
	}
}
