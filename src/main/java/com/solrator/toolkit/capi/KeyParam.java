package com.solrator.toolkit.capi;

/**
 * The parameters read from a key (CryptGetKeyParam).
 */
public final class KeyParam extends CapiConstants {
	/** The algorithm identifier of the key. */
	public static final KeyParam KP_ALGID = new KeyParam(7);

	/**
	 * Private, so KP_ALGID is the only instance.
	 */
	private KeyParam(int value) {
		super(value);
	}
}
