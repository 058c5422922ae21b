package com.solrator.toolkit.capi;

import java.util.Hashtable;

/**
 * The types of cryptographic service providers.
 */
public final class ProviderType extends CapiConstants {
	// Must be initialized before the constants below, since the constructor registers each instance here
	private static Hashtable registry = new Hashtable();

	/** RSA signature and key exchange. */
	public static final ProviderType PROV_RSA_FULL = new ProviderType(1);
	/** DSS signature. */
	public static final ProviderType PROV_DSS = new ProviderType(3);

	/**
	 * Returns the provider type of a native code, null for a type not defined here.
	 */
	static ProviderType findByCode(int code) {
		// The code is boxed to match the keys the constructor stores; codes other than 1 and 3
		// give null.
		return (ProviderType) registry.get(new Integer(code));
	}

	private ProviderType(int value) {
		super(value);
		// A second type with the same code would replace the first in the registry.
		registry.put(new Integer(value), this);
	}
}
