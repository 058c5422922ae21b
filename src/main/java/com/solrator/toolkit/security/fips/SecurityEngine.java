package com.solrator.toolkit.security.fips;

/**
 * The toolkit's crypto switch. FIPS mode is on only while the system property
 * "com.solrator.toolkit.fips" is "true". After a failed self-test (setErrorState) every crypto
 * operation is refused.
 */
public final class SecurityEngine {
	/**
	 * volatile, so an error set by one thread is seen by every other thread at its next check.
	 */
	private static volatile String errorState;

	private SecurityEngine() {
	}

	public static boolean isInFIPSMode() {
		// The property is read on every call, so a change takes effect at once.
		return Boolean.getBoolean("com.solrator.toolkit.fips");
	}

	public static void setErrorState(String reason) {
		// A null reason clears the error state.
		errorState = reason;
	}

	/** @throws SecurityException once the engine is in its error state */
	public static void assertCryptoOperationsAllowed() {
		if (errorState != null)
			throw new SecurityException("Crypto operations are not allowed: " + errorState);
	}
}
