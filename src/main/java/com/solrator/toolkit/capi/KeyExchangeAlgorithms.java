package com.solrator.toolkit.capi;

/**
 * Key exchange algorithms.
 */
public final class KeyExchangeAlgorithms extends KeyAlgorithms {
	/** RSA key exchange. */
	public static final KeyExchangeAlgorithms CALG_RSA_KEYX = new KeyExchangeAlgorithms(0x0000A400);

	/**
	 * Package-private, so only this package adds key exchange algorithms.
	 */
	KeyExchangeAlgorithms(int value) {
		super(value);
	}
}
