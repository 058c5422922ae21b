package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;

import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * The default RSAES-OAEP parameters of PKCS #1: SHA-1, MGF1 with SHA-1 and an empty label.
 */
public class RSAOAEPParameterSpec extends OAEPParameterSpec {

	public RSAOAEPParameterSpec() {
		// These values must stay at their defaults, or the empty SEQUENCE from getEncoded would no
		// longer describe them.
		super("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
	}

	/**
	 * RSAES-OAEP-params with every field at its default, which DER encodes as an empty SEQUENCE.
	 */
	public ASN1Object getEncoded() {
		return new SEQUENCE();
	}
}
