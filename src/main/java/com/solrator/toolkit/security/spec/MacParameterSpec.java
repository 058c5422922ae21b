package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

/**
 * Parameters of a DES or Triple-DES CBC-MAC: the IV, encoded as an OCTET STRING. Without arguments
 * the IV is eight zero bytes.
 */
public class MacParameterSpec extends IvParameterSpec {

	public MacParameterSpec() {
		super();
	}

	public MacParameterSpec(ASN1Object params) throws CodingException {
		super(iv(params));
	}

	private static byte[] iv(ASN1Object params) throws CodingException {
		// Any other ASN.1 type is refused with a CodingException.
		if (!(params instanceof OCTET_STRING))
			throw new CodingException("MAC parameters must be an OCTET STRING");
		// The octet string's bytes become the IV, whatever their length.
		return (byte[]) ((OCTET_STRING) params).getValue();
	}

	public ASN1Object toASN1Object() {
		// This gives the same form the ASN.1 constructor accepts.
		return new OCTET_STRING(getIV());
	}
}
