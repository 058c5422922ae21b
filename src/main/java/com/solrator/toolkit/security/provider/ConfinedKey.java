package com.solrator.toolkit.security.provider;

/**
 * A private key that the toolkit's engines can use but that never gives out its encoding. It tells the
 * modulus of a confined RSA key (not its private parts), by which JSSE judges a TLS client key's size.
 */
public final class ConfinedKey implements java.security.PrivateKey, java.security.interfaces.RSAKey {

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

	/** The modulus of a confined RSA key; null for a key of another algorithm. */
	public java.math.BigInteger getModulus() {
		java.security.Key jca = Entrust.toJcaKey(this);
		return jca instanceof java.security.interfaces.RSAKey ? ((java.security.interfaces.RSAKey) jca).getModulus() : null;
	}
}
