package com.solrator.toolkit;

/**
 * Loads the toolkit's JNI libraries: "jnipkcs11" behind pkcs11.JNIPKCS11 and "jnicapi" behind
 * capi.JniCapi, each once, from java.library.path. A missing library raises UnsatisfiedLinkError.
 */
public final class JniInitializer {
	private static boolean pkcs11Initialized;
	private static boolean capiInitialized;

	private JniInitializer() {
	}

	public static synchronized boolean isPkcs11Initialized() {
		return pkcs11Initialized;
	}

	public static synchronized void initializePkcs11() {
		if (!pkcs11Initialized) {
			// The flag is set only after loadLibrary returns, so a failed load leaves it false and
			// the next call tries again.
			System.loadLibrary("jnipkcs11");
			pkcs11Initialized = true;
		}
	}

	public static synchronized boolean isCapiInitialized() {
		return capiInitialized;
	}

	public static synchronized void initializeCapi() {
		if (!capiInitialized) {
			System.loadLibrary("jnicapi");
			capiInitialized = true;
		}
	}
}
