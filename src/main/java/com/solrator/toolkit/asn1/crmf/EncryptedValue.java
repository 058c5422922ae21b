/*
 * Reads an RFC 2511 EncryptedValue into its symmetric algorithm, encrypted symmetric key and
 * encrypted value, and keeps the decoded object so that toASN1Object returns it as received.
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
 * EncryptedValue ::= SEQUENCE { intendedAlg [0] AlgorithmIdentifier OPTIONAL,
 * symmAlg [1] AlgorithmIdentifier OPTIONAL, encSymmKey [2] BIT STRING OPTIONAL,
 * keyAlg [3] AlgorithmIdentifier OPTIONAL, valueHint [4] OCTET STRING OPTIONAL, encValue BIT STRING }
 * (RFC 2511, implicit tags): a value encrypted under a symmetric key, the key encrypted for the recipient.
 */
public class EncryptedValue {

	private AlgorithmID intendedAlg;
	private AlgorithmID symmAlg;
	private byte[] encSymmKey;
	private byte[] encValue;
	private ASN1Object encoding;

	/**
	 * Every component but the last must be a context-tagged CON_SPEC, or the cast fails, and
	 * encValue is always the last one. For [1], [2], encValue, n is 3, the loop reads indexes 0
	 * and 1, and encValue comes from index 2. Tags 3 and 4 (keyAlg, valueHint) are skipped here
	 * but stay in the kept encoding.
	 */
	public EncryptedValue(ASN1Object obj) throws CodingException {
		int n = obj.countComponents();
		for (int i = 0; i < n - 1; i++) {
			CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
			int tag = c.getAsnType().getTag();
			if (tag == 0 || tag == 1) {
				// The tags are implicit, so the content must be re-read as the SEQUENCE of an
				// AlgorithmIdentifier before it can be decoded.
				c.forceImplicitlyTagged(ASN.SEQUENCE);
				AlgorithmID alg = new AlgorithmID((ASN1Object) c.getValue());
				if (tag == 0)
					intendedAlg = alg;
				else
					symmAlg = alg;
			} else if (tag == 2) {
				c.forceImplicitlyTagged(ASN.BIT_STRING);
				encSymmKey = (byte[]) ((ASN1Object) c.getValue()).getValue();
			}
		}
		encValue = (byte[]) obj.getComponentAt(n - 1).getValue();
		encoding = obj;
	}

	public AlgorithmID getSymmAlg() {
		return symmAlg;
	}

	public byte[] getEncSymmKey() {
		return encSymmKey;
	}

	public byte[] getEncValue() {
		return encValue;
	}

	public ASN1Object toASN1Object() {
		if (encoding != null)
			return encoding;
		SEQUENCE seq = new SEQUENCE();
		if (intendedAlg != null)
			seq.addComponent(new CON_SPEC(0, intendedAlg.toASN1Object(), true));
		if (symmAlg != null)
			seq.addComponent(new CON_SPEC(1, symmAlg.toASN1Object(), true));
		if (encSymmKey != null)
			seq.addComponent(new CON_SPEC(2, new BIT_STRING(encSymmKey), true));
		seq.addComponent(new BIT_STRING(encValue));
		return seq;
	}
}
