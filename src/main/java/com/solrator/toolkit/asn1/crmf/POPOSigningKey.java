/*
 * Holds a signature proving possession of a signing key, with its algorithm and optionally a
 * POPOSigningKeyInput; a decoded value re-encodes as received until setPOPOSKInput changes it.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * POPOSigningKey ::= SEQUENCE { poposkInput [0] POPOSigningKeyInput OPTIONAL,
 * algorithmIdentifier AlgorithmIdentifier, signature BIT STRING } (RFC 2511, implicit tags).
 */
public class POPOSigningKey {

	private POPOSigningKeyInput poposkInput;
	private AlgorithmID algorithm;
	private byte[] signature;
	private ASN1Object encoding;

	public POPOSigningKey(AlgorithmID algorithm, byte[] signature) {
		this.algorithm = algorithm;
		this.signature = signature;
	}

	public POPOSigningKey(ASN1Object obj) throws CodingException {
		int i = 0;
		// Only the optional input is context-tagged, so a CON_SPEC first moves i past it, and
		// algorithm and signature are then read from indexes 1 and 2 instead of 0 and 1.
		if (obj.getComponentAt(0) instanceof CON_SPEC) {
			CON_SPEC input = (CON_SPEC) obj.getComponentAt(i++);
			input.forceImplicitlyTagged(ASN.SEQUENCE);
			poposkInput = new POPOSigningKeyInput((ASN1Object) input.getValue());
		}
		algorithm = new AlgorithmID(obj.getComponentAt(i));
		signature = (byte[]) obj.getComponentAt(i + 1).getValue();
		encoding = obj;
	}

	public void setPOPOSKInput(POPOSigningKeyInput poposkInput) {
		this.poposkInput = poposkInput;
		// Dropping the kept encoding makes toASN1Object rebuild the sequence with the new input.
		encoding = null;
	}

	public ASN1Object toASN1Object() {
		if (encoding != null)
			return encoding;
		SEQUENCE seq = new SEQUENCE();
		if (poposkInput != null)
			seq.addComponent(new CON_SPEC(0, poposkInput.toASN1Object(), true));
		seq.addComponent(algorithm.toASN1Object());
		seq.addComponent(new BIT_STRING(signature));
		return seq;
	}
}
