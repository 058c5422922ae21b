/*
 * Typed constants that choose the store provider when CertStore.openStore is called. The values
 * are 1 to 6, then 8, 10, 11 and 13 to 16; no constant is defined for 7, 9 or 12.
 */
package com.solrator.toolkit.capi;

public final class CertStoreProvType extends CapiConstants {

	public static final CertStoreProvType CERT_STORE_PROV_MSG = new CertStoreProvType(1);
	public static final CertStoreProvType CERT_STORE_PROV_MEMORY = new CertStoreProvType(2);
	public static final CertStoreProvType CERT_STORE_PROV_FILE = new CertStoreProvType(3);
	public static final CertStoreProvType CERT_STORE_PROV_REG = new CertStoreProvType(4);
	public static final CertStoreProvType CERT_STORE_PROV_PKCS7 = new CertStoreProvType(5);
	public static final CertStoreProvType CERT_STORE_PROV_SERIALIZED = new CertStoreProvType(6);
	public static final CertStoreProvType CERT_STORE_PROV_FILENAME = new CertStoreProvType(8);
	/**
	 * A distinct object with value 10; openSystemStore does not take a provider type at all,
	 * unlike openStore.
	 */
	public static final CertStoreProvType CERT_STORE_PROV_SYSTEM = new CertStoreProvType(10);
	public static final CertStoreProvType CERT_STORE_PROV_COLLECTION = new CertStoreProvType(11);
	public static final CertStoreProvType CERT_STORE_PROV_SYSTEM_REGISTRY = new CertStoreProvType(13);
	public static final CertStoreProvType CERT_STORE_PROV_PHYSICAL = new CertStoreProvType(14);
	public static final CertStoreProvType CERT_STORE_PROV_SMART_CARD = new CertStoreProvType(15);
	public static final CertStoreProvType CERT_STORE_PROV_LDAP = new CertStoreProvType(16);

	/**
	 * Package-private, so callers outside this package can only use the constants above.
	 */
	CertStoreProvType(int value) {
		super(value);
	}
}
