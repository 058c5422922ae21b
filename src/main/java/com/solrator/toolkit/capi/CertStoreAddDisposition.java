/*
 * Typed constants for the disposition passed when adding a certificate context to a store. The
 * values run from 1 to 7 with no gaps.
 */
package com.solrator.toolkit.capi;

public final class CertStoreAddDisposition extends CapiConstants {

	public static final CertStoreAddDisposition CERT_STORE_ADD_NEW = new CertStoreAddDisposition(1);
	public static final CertStoreAddDisposition CERT_STORE_ADD_USE_EXISTING = new CertStoreAddDisposition(2);
	public static final CertStoreAddDisposition CERT_STORE_ADD_REPLACE_EXISTING = new CertStoreAddDisposition(3);
	public static final CertStoreAddDisposition CERT_STORE_ADD_ALWAYS = new CertStoreAddDisposition(4);
	public static final CertStoreAddDisposition CERT_STORE_ADD_REPLACE_EXISTING_INHERIT_PROPERTIES = new CertStoreAddDisposition(5);
	public static final CertStoreAddDisposition CERT_STORE_ADD_NEWER = new CertStoreAddDisposition(6);
	public static final CertStoreAddDisposition CERT_STORE_ADD_NEWER_INHERIT_PROPERTIES = new CertStoreAddDisposition(7);

	/**
	 * Package-private, so only this package defines dispositions; each constant is a separate
	 * object compared by reference.
	 */
	CertStoreAddDisposition(int value) {
		super(value);
	}
}
