package com.solrator.toolkit.security.provider;

/**
 * A private key that may be handed out only inside a {@link ConfinedKey}.
 */
public interface ConfinableKey extends java.security.PrivateKey {
}
