package com.solrator.toolkit.capi;

/**
 * The parameters read from or written to a provider (CryptGetProvParam, CryptSetProvParam).
 */
public final class ProviderParam extends CapiConstants {
	/** The key container names, one per call. */
	public static final ProviderParam PP_ENUMCONTAINERS = new ProviderParam(2);
	/** The implementation type (CryptImplType). */
	public static final ProviderParam PP_IMPTYPE = new ProviderParam(3);
	/** The provider name. */
	public static final ProviderParam PP_NAME = new ProviderParam(4);
	/** The key container name. */
	public static final ProviderParam PP_CONTAINER = new ProviderParam(6);
	/** The supported algorithms, one PROV_ENUMALGS_EX structure per call. */
	public static final ProviderParam PP_ENUMALGS_EX = new ProviderParam(22);
	/** Whether a hardware random number generator is used. */
	public static final ProviderParam PP_USE_HARDWARE_RNG = new ProviderParam(38);

	/**
	 * Private, so the constants above are the only provider parameters; each value is the native
	 * code passed to the provider.
	 */
	private ProviderParam(int value) {
		super(value);
	}
}
