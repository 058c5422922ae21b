package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.security.cipher.CAST128ParameterSpec;

/**
 * Parameters of the CAST-128 CBC-MAC (cast5MAC): the IV and the key length in bits, laid out as
 * the CAST-128 cipher parameters, SEQUENCE { iv OCTET STRING, keyLength INTEGER }.
 */
public class CAST128MacParameterSpec extends CAST128ParameterSpec {

	public CAST128MacParameterSpec(ASN1Object params) throws CodingException {
		// The MAC parameters use the CAST-128 cipher's SEQUENCE, so decoding is left to that
		// class.
		super(params);
	}
}
