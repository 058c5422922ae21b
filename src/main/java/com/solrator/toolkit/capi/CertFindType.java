/*
 * Typed constants for the search kinds that CertStore passes to the native certificate search.
 * Most values put a comparison code in the upper 16 bits and OR a small flag into the low bits.
 * For example, CERT_FIND_SUBJECT_NAME is (0x2 << 16) | 7 = 0x20007, and CERT_FIND_ISSUER_NAME is
 * 0x20004. Aliases point to the same object, so reference comparisons treat them as one type.
 */
package com.solrator.toolkit.capi;

public class CertFindType extends CapiConstants {

	/**
	 * The only constant whose value is zero.
	 */
	public static final CertFindType CERT_FIND_ANY = new CertFindType(0);
	public static final CertFindType CERT_FIND_CERT_ID = new CertFindType((0x10 << 16));
	public static final CertFindType CERT_FIND_ENHKEY_USAGE = new CertFindType((0xa << 16));
	/**
	 * This is the same instance as CERT_FIND_ENHKEY_USAGE, so == between the two is true.
	 */
	public static final CertFindType CERT_FIND_CTL_USAGE = CERT_FIND_ENHKEY_USAGE;
	public static final CertFindType CERT_FIND_EXISTING = new CertFindType((0xd << 16));
	/**
	 * The attribute and name lookups share an upper code and differ only in the low bits: 4 for
	 * issuer and 7 for subject. This one gives 0x30004.
	 */
	public static final CertFindType CERT_FIND_ISSUER_ATTR = new CertFindType((0x3 << 16) | 4);
	public static final CertFindType CERT_FIND_ISSUER_NAME = new CertFindType((0x2 << 16) | 4);
	public static final CertFindType CERT_FIND_ISSUER_OF = new CertFindType((0xc << 16));
	public static final CertFindType CERT_FIND_ISSUER_STR = new CertFindType((0x8 << 16) | 4);
	public static final CertFindType CERT_FIND_KEY_IDENTIFIER = new CertFindType((0xf << 16));
	public static final CertFindType CERT_FIND_KEY_SPEC = new CertFindType((0x9 << 16));
	public static final CertFindType CERT_FIND_MD5_HASH = new CertFindType((4 << 16));
	public static final CertFindType CERT_FIND_PROPERTY = new CertFindType((0x5 << 16));
	public static final CertFindType CERT_FIND_PUBLIC_KEY = new CertFindType((0x6 << 16));
	/**
	 * 1 << 16 gives 0x10000 (65536). CertStore accepts this type or CERT_FIND_PROPERTY and rejects
	 * every other one.
	 */
	public static final CertFindType CERT_FIND_SHA1_HASH = new CertFindType((1 << 16));
	/**
	 * This alias is the same object as CERT_FIND_SHA1_HASH, so CertStore's identity check accepts
	 * it as well.
	 */
	public static final CertFindType CERT_FIND_HASH = CERT_FIND_SHA1_HASH;
	public static final CertFindType CERT_FIND_SIGNATURE_HASH = new CertFindType((0xe << 16));
	public static final CertFindType CERT_FIND_SUBJECT_ATTR = new CertFindType((0x3 << 16) | 7);
	public static final CertFindType CERT_FIND_SUBJECT_CERT = new CertFindType((0xb << 16));
	public static final CertFindType CERT_FIND_SUBJECT_NAME = new CertFindType((0x2 << 16) | 7);
	public static final CertFindType CERT_FIND_SUBJECT_STR = new CertFindType((0x8 << 16) | 7);

	public static final CertFindType CERT_FIND_CROSS_CERT_DIST_POINTS = new CertFindType((0x11 << 16));

	/**
	 * Written in decimal: 18 << 16 is 0x120000, the code that follows 0x11 used just above.
	 */
	public static final CertFindType CERT_FIND_PUBKEY_MD5_HASH = new CertFindType((18 << 16));

	/**
	 * Package-private, so new find types can only be created inside this package.
	 */
	CertFindType(int value) {
		super(value);
	}

	private static final int flagBit32a = 0x00000020;
	private static final int flagBit16a = 0x00000010;
	private static final int flagBit8a = 0x00000008;
	private static final int flagBit4a = 0x00000004;
	private static final int flagBit2a = 0x00000002;
	private static final int flagBit1a = 0x00000001;

	private static final int flagBit32b = 0x00000020;
	private static final int flagBit16b = 0x00000010;
	private static final int flagBit8b = 0x00000008;
	private static final int flagBit4b = 0x00000004;
	private static final int flagBit2b = 0x00000002;
	private static final int flagBit1b = 0x00000001;

	private static final int flagMask7 = 0x00000007;
	private static final int flagBit4c = 0x00000004;

	private static final int flagValue18 = 18;
	private static final int flagValue17 = 17;
	private static final int flagBit16d = 16;
	private static final int flagValue15 = 15;
	private static final int flagValue14 = 14;
	private static final int flagValue13 = 13;
	private static final int flagValue12 = 12;
	private static final int flagValue11 = 11;
	private static final int flagValue10 = 10;
	private static final int flagValue9 = 9;
	private static final int flagBit8c = 8;
	private static final int flagValue6 = 6;
	private static final int flagValue5 = 5;
	private static final int flagBit4d = 4;
	private static final int flagValue3 = 3;
	private static final int flagBit2c = 2;
	private static final int flagBit1c = 1;

	private static final int flagValue0 = 0x00000000;
	private static final int flagBit16c = flagBit16b;
}
