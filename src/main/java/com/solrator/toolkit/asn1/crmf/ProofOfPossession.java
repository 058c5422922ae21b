package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;

/**
 * ProofOfPossession ::= CHOICE { raVerified [0] NULL, signature [1] POPOSigningKey,
 * keyEncipherment [2] POPOPrivKey, keyAgreement [3] POPOPrivKey } (RFC 2511, implicit tags). The value is
 * null for raVerified, a POPOSigningKey for signature and the POPOPrivKey ASN1Object otherwise.
 */
public class ProofOfPossession {

	public static final int raVerified = 0;
	public static final int signature = 1;
	public static final int keyEncipherment = 2;
	public static final int keyAgreement = 3;

	private int type;
	private Object value;

	public ProofOfPossession(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	public ProofOfPossession(ASN1Object obj) throws CodingException {
		CON_SPEC c = (CON_SPEC) obj;
		// The context tag selects the alternative: 0 to 3, as the constants below.
		type = c.getAsnType().getTag();
		if (type == raVerified)
			value = null;
		else if (type == signature) {
			// signature is implicitly tagged, so its SEQUENCE type is forced back before parsing.
			c.forceImplicitlyTagged(ASN.SEQUENCE);
			value = new POPOSigningKey((ASN1Object) c.getValue());
		} else
			value = c.getValue();
	}

	public ASN1Object toASN1Object() {
		if (type == raVerified)
			return new CON_SPEC(type, new NULL(), true);
		if (type == signature)
			return new CON_SPEC(type, ((POPOSigningKey) value).toASN1Object(), true);
		// A CHOICE under a tag must be tagged explicitly, so the POPOPrivKey keeps its own tag;
		// value must be an ASN1Object here.
		return new CON_SPEC(type, (ASN1Object) value);
	}
}
