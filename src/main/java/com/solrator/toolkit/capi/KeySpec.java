package com.solrator.toolkit.capi;

/**
 * The key pairs a key container holds.
 */
public final class KeySpec extends CapiConstants {
	/** The key exchange (decryption) key pair. */
	public static final KeySpec AT_KEYEXCHANGE = new KeySpec(1);
	/** The signature key pair. */
	public static final KeySpec AT_SIGNATURE = new KeySpec(2);

	/**
	 * Private, so these two are the only key specs.
	 */
	private KeySpec(int value) {
		super(value);
	}
}
