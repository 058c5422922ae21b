/*
 * Pairs the public key with either a sender name or a PKMACValue; each constructor fills only one
 * of sender and publicKeyMAC.
 */
package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.security.PublicKey;

/**
 * POPOSigningKeyInput ::= SEQUENCE { authInfo CHOICE { sender [0] GeneralName, publicKeyMAC PKMACValue },
 * publicKey SubjectPublicKeyInfo } (RFC 2511). A decoded input encodes back unchanged.
 */
public class POPOSigningKeyInput {

	private GeneralName sender;
	private PKMACValue publicKeyMAC;
	private ASN1Object publicKey;
	private ASN1Object encoding;

	public POPOSigningKeyInput(PKMACValue publicKeyMAC, PublicKey publicKey) {
		this.publicKeyMAC = publicKeyMAC;
		this.publicKey = subjectPublicKeyInfo(publicKey);
	}

	public POPOSigningKeyInput(GeneralName sender, PublicKey publicKey) {
		this.sender = sender;
		this.publicKey = subjectPublicKeyInfo(publicKey);
	}

	/**
	 * Decodes the key's DER encoding into an ASN1Object; a decoding failure becomes an unchecked
	 * IllegalArgumentException, so the key-based constructors declare no CodingException.
	 */
	private static ASN1Object subjectPublicKeyInfo(PublicKey key) {
		try {
			return DerCoder.decode(key.getEncoded());
		} catch (CodingException e) {
			throw new IllegalArgumentException("Bad public key encoding: " + e.getMessage());
		}
	}

	public POPOSigningKeyInput(ASN1Object obj) throws CodingException {
		ASN1Object authInfo = obj.getComponentAt(0);
		// A context tag marks the sender choice; anything else is decoded as a PKMACValue.
		if (authInfo instanceof CON_SPEC)
			sender = new GeneralName((ASN1Object) authInfo.getValue());
		else
			publicKeyMAC = new PKMACValue(authInfo);
		publicKey = obj.getComponentAt(1);
		encoding = obj;
	}

	public ASN1Object toASN1Object() {
		if (encoding != null)
			return encoding;
		SEQUENCE seq = new SEQUENCE();
		// sender takes precedence: the MAC is encoded only when sender is null.
		seq.addComponent(sender != null ? new CON_SPEC(0, sender.toASN1Object()) : publicKeyMAC.toASN1Object());
		seq.addComponent(publicKey);
		return seq;
	}
}
