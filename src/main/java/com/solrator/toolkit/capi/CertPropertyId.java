/*
 * Typed constants for certificate property ids. Each constructed instance registers itself in a
 * static table keyed by its integer id. forId maps a raw id from the native layer back to the
 * registered instance, so code can compare properties with ==. An unknown nonzero id produces a
 * new instance, which the constructor registers, so later lookups of that id return the same
 * object. Id 0 returns null because no constant uses it.
 */
package com.solrator.toolkit.capi;

import java.util.Hashtable;

public final class CertPropertyId extends CapiConstants {

	// Must be initialized before the constants below, since the constructor registers each instance here
	private static Hashtable instancesById = new Hashtable();

	/**
	 * The constants from here down register in declaration order; the aliases below reuse existing
	 * instances and add no table entries.
	 */
	public static final CertPropertyId CERT_ENTRUST_CERT_DEFINITION_POLICY_CERT
			= new CertPropertyId(0x00008007);
	public static final CertPropertyId CERT_ENTRUST_POLICY_CERT = new CertPropertyId(0x00008000);

	public static final CertPropertyId ENTRUST_CAPI_PROP_ID = new CertPropertyId(0x0000C555);
	public static final CertPropertyId CERT_ARCHIVED_KEY_HASH_PROP_ID = new CertPropertyId(0x00000041);
	public static final CertPropertyId CERT_RENEWAL_PROP_ID = new CertPropertyId(0x00000040);
	public static final CertPropertyId CERT_EXTENDED_ERROR_INFO_PROP_ID = new CertPropertyId(0x0000001e);
	public static final CertPropertyId CERT_SUBJECT_NAME_MD5_HASH_PROP_ID = new CertPropertyId(0x0000001d);
	public static final CertPropertyId CERT_ISSUER_SERIAL_NUMBER_MD5_HASH_PROP_ID = new CertPropertyId(0x0000001c);
	public static final CertPropertyId CERT_DATE_STAMP_PROP_ID = new CertPropertyId(0x0000001b);
	public static final CertPropertyId CERT_ENROLLMENT_PROP_ID = new CertPropertyId(0x0000001a);
	public static final CertPropertyId CERT_SUBJECT_PUBLIC_KEY_MD5_HASH_PROP_ID = new CertPropertyId(0x00000019);
	public static final CertPropertyId CERT_ISSUER_PUBLIC_KEY_MD5_HASH_PROP_ID = new CertPropertyId(0x00000018);
	public static final CertPropertyId CERT_CROSS_CERT_DIST_POINTS_PROP_ID = new CertPropertyId(0x00000017);
	public static final CertPropertyId CERT_PUBKEY_ALG_PARA_PROP_ID = new CertPropertyId(0x00000016);
	public static final CertPropertyId CERT_AUTO_ENROLL_PROP_ID = new CertPropertyId(0x00000015);
	public static final CertPropertyId CERT_KEY_IDENTIFIER_PROP_ID = new CertPropertyId(0x00000014);
	/**
	 * CertContext accepts only null when setting this property and converts the stored bytes to a
	 * Boolean when reading it.
	 */
	public static final CertPropertyId CERT_ARCHIVED_PROP_ID = new CertPropertyId(0x00000013);
	public static final CertPropertyId CERT_FORTEZZA_DATA_PROP_ID = new CertPropertyId(0x00000012);
	public static final CertPropertyId CERT_EFS_PROP_ID = new CertPropertyId(0x00000011);
	public static final CertPropertyId CERT_SMART_CARD_DATA_PROP_ID = new CertPropertyId(0x00000010);
	public static final CertPropertyId CERT_SIGNATURE_HASH_PROP_ID = new CertPropertyId(0x0000000f);
	public static final CertPropertyId CERT_ACCESS_STATE_PROP_ID = new CertPropertyId(0x0000000e);
	public static final CertPropertyId CERT_DESCRIPTION_PROP_ID = new CertPropertyId(0x0000000d);
	public static final CertPropertyId CERT_PVK_FILE_PROP_ID = new CertPropertyId(0x0000000c);
	public static final CertPropertyId CERT_FRIENDLY_NAME_PROP_ID = new CertPropertyId(0x0000000b);
	public static final CertPropertyId CERT_NEXT_UPDATE_LOCATION_PROP_ID = new CertPropertyId(0x0000000a);
	public static final CertPropertyId CERT_ENHKEY_USAGE_PROP_ID = new CertPropertyId(0x00000009);
	/**
	 * Same instance as CERT_ENHKEY_USAGE_PROP_ID, so its id 9 is registered only once.
	 */
	public static final CertPropertyId CERT_CTL_USAGE_PROP_ID = CERT_ENHKEY_USAGE_PROP_ID;
	public static final CertPropertyId CERT_PUBKEY_HASH_RESERVED_PROP_ID = new CertPropertyId(0x00000008);
	public static final CertPropertyId CERT_IE30_RESERVED_PROP_ID = new CertPropertyId(0x00000007);
	public static final CertPropertyId CERT_KEY_SPEC_PROP_ID = new CertPropertyId(0x00000006);
	public static final CertPropertyId CERT_KEY_CONTEXT_PROP_ID = new CertPropertyId(0x00000005);
	public static final CertPropertyId CERT_MD5_HASH_PROP_ID = new CertPropertyId(0x00000004);
	/**
	 * CertStore reads this property from a context to get the hash it searches for.
	 */
	public static final CertPropertyId CERT_SHA1_HASH_PROP_ID = new CertPropertyId(0x00000003);
	public static final CertPropertyId CERT_HASH_PROP_ID = CERT_SHA1_HASH_PROP_ID;
	/**
	 * The only property that CertContext reads into a CryptKeyProvInfo object instead of returning
	 * raw bytes or a Boolean.
	 */
	public static final CertPropertyId CERT_KEY_PROV_INFO_PROP_ID = new CertPropertyId(0x00000002);
	public static final CertPropertyId CERT_KEY_PROV_HANDLE_PROP_ID = new CertPropertyId(0x00000001);

	/**
	 * For example, forId(0x13) returns the CERT_ARCHIVED_PROP_ID object, forId(0x99) creates and
	 * registers a new instance, and forId(0) returns null.
	 */
	static CertPropertyId forId(int id) {
		CertPropertyId idObject = (CertPropertyId)instancesById.get(new Integer(id));
		if (idObject == null && id != 0) {
			idObject = new CertPropertyId(id);
		}
		return idObject;
	}

	CertPropertyId(int id) {
		super(id);
		// Hashtable.put replaces any earlier entry for the same id, so a second instance built
		// with an existing id would take over lookups from the first.
		instancesById.put(new Integer(id), this);
	}
}
