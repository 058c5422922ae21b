package com.solrator.toolkit.security.provider;

/**
 * A private key that the toolkit's engines can use but that never gives out its encoding.
 */
public final class ConfinedKey implements java.security.PrivateKey {

	private final ConfinableKey key;

	public ConfinedKey(ConfinableKey key) {
		this.key = key;
	}

	/** The confined key, for the provider's engines. */
	ConfinableKey getKey() {
		return key;
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}
}
