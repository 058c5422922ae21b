/*
 * Holds the four PBMParameter fields, built either from values or by parsing an ASN.1 object, and
 * writes them back as a SEQUENCE in the same order. The getters expose each field to the code that
 * derives and computes the MAC.
 */
package com.solrator.toolkit.security.spec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of the password-based MAC of CMP:
 * PBMParameter ::= SEQUENCE { salt OCTET STRING, owf AlgorithmIdentifier,
 * iterationCount INTEGER, mac AlgorithmIdentifier }.
 */
public class PasswordBasedMacParameterSpec implements AlgorithmParameterSpec {

	private final byte[] salt;
	private final AlgorithmID owf;
	private final int iterationCount;
	private final AlgorithmID mac;

	public PasswordBasedMacParameterSpec(byte[] salt, AlgorithmID owf, int iterationCount, AlgorithmID mac) {
		// The salt array is stored as given, not copied, so the caller and getSalt share the same
		// array.
		this.salt = salt;
		this.owf = owf;
		this.iterationCount = iterationCount;
		this.mac = mac;
	}

	public PasswordBasedMacParameterSpec(ASN1Object params) throws CodingException {
		// A SEQUENCE with three or five components is rejected before any field is read.
		if (!(params instanceof SEQUENCE) || params.countComponents() != 4)
			throw new CodingException("PBMParameter must be a SEQUENCE of four components");
		try {
			salt = (byte[]) ((OCTET_STRING) params.getComponentAt(0)).getValue();
			owf = new AlgorithmID(params.getComponentAt(1));
			iterationCount = ((BigInteger) ((INTEGER) params.getComponentAt(2)).getValue()).intValue();
			mac = new AlgorithmID(params.getComponentAt(3));
		} catch (ClassCastException e) {
			throw new CodingException("Invalid PBMParameter: " + e.getMessage());
		}
	}

	public byte[] getSalt() {
		return salt;
	}

	public AlgorithmID getOwf() {
		return owf;
	}

	public int getIterationCount() {
		return iterationCount;
	}

	public AlgorithmID getMac() {
		return mac;
	}

	/**
	 * Components are written in the order the parsing constructor reads them, so its output can be
	 * parsed back into an equal spec.
	 */
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new OCTET_STRING(salt));
		seq.addComponent(owf.toASN1Object());
		seq.addComponent(new INTEGER(iterationCount));
		seq.addComponent(mac.toASN1Object());
		return seq;
	}
}
