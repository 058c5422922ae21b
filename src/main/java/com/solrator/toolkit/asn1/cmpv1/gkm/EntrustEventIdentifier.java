package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.util.Arrays;

/**
 * The info type identifying the last key management event the client saw; the client sends it back in
 * the header of its general message. EventIdentifier ::= OCTET STRING.
 */
public class EntrustEventIdentifier {

	/**
	 * Arc .4 of the shared info type arc.
	 */
	public static final ObjectID oid = new ObjectID(EntrustClientInfo.arc + ".4", "EntrustEventIdentifier");

	private final byte[] id;

	public EntrustEventIdentifier(byte[] id) {
		this.id = id;
	}

	/**
	 * Anything but an OCTET STRING is rejected with a CodingException.
	 */
	public EntrustEventIdentifier(ASN1Object obj) throws CodingException {
		if (!(obj instanceof OCTET_STRING))
			throw new CodingException("EventIdentifier must be an OCTET STRING");
		id = (byte[]) ((OCTET_STRING) obj).getValue();
	}

	public byte[] getId() {
		return id;
	}

	public ASN1Object toASN1Object() {
		return new OCTET_STRING(id);
	}

	/**
	 * Compares the bytes, not the array identity, so hashCode uses Arrays.hashCode to match.
	 */
	public boolean equals(Object o) {
		return o instanceof EntrustEventIdentifier && Arrays.equals(id, ((EntrustEventIdentifier) o).id);
	}

	public int hashCode() {
		return Arrays.hashCode(id);
	}
}
