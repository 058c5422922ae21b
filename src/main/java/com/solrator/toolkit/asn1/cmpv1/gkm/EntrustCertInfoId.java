package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.math.BigInteger;

/**
 * Names a certificate type, certificate definition or role of the Security Manager:
 * CertInfoId ::= SEQUENCE { name UTF8String, id INTEGER }. Equal when name and id are equal.
 */
public class EntrustCertInfoId {

	/**
	 * name and id must be non-null, since equals, hashCode and toASN1Object use them without
	 * checks.
	 */
	private final String name;
	private final BigInteger id;

	public EntrustCertInfoId(String name, BigInteger id) {
		this.name = name;
		this.id = id;
	}

	public EntrustCertInfoId(ASN1Object obj) throws CodingException {
		name = (String) obj.getComponentAt(0).getValue();
		id = (BigInteger) obj.getComponentAt(1).getValue();
	}

	public String getName() {
		return name;
	}

	public BigInteger getId() {
		return id;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new UTF8String(name));
		seq.addComponent(new INTEGER(id));
		return seq;
	}

	/**
	 * Uses instanceof, so an EntrustCertType and an EntrustRoleId with the same name and id are
	 * equal.
	 */
	public boolean equals(Object o) {
		return o instanceof EntrustCertInfoId && name.equals(((EntrustCertInfoId) o).name)
				&& id.equals(((EntrustCertInfoId) o).id);
	}

	/**
	 * Consistent with equals: equal name and id give equal hashes.
	 */
	public int hashCode() {
		return name.hashCode() ^ id.hashCode();
	}

	public String toString() {
		return name + " (" + id + ")";
	}
}
