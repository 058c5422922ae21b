/*
 * Defines the DSS signature algorithm as a KeyAlgorithms constant with its numeric code.
 */
package com.solrator.toolkit.capi;

/**
 * Signature algorithms.
 */
public final class SignatureAlgorithms extends KeyAlgorithms {
	/** DSA signature. */
	public static final SignatureAlgorithms CALG_DSS_SIGN = new SignatureAlgorithms(0x00002200);

	SignatureAlgorithms(int value) {
		super(value);
	}
}
