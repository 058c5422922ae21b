package com.solrator.toolkit.capi;

/**
 * Encapsulates the different hash algorithms which may be used with hash objects.
 */
public final class HashAlgorithms extends Algorithms {
	/**
	 * The MD2 algorithm with a 128 bit hash value.
	 */
	public static final HashAlgorithms CALG_MD2 = new HashAlgorithms(0x00008001);
	/**
	 * The MD4 algorithm with a 128 bit hash value.
	 */
	public static final HashAlgorithms CALG_MD4 = new HashAlgorithms(0x00008002);
	/**
	 * The MD5 algorithm with a 128 bit hash value.
	 */
	public static final HashAlgorithms CALG_MD5 = new HashAlgorithms(0x00008003);
	/**
	 * The SHA algorithm with a 160 bit hash value.
	 */
	public static final HashAlgorithms CALG_SHA  = new HashAlgorithms(0x00008004);
	/**
	 * An alias for CALG_SHA.
	 */
	public static final HashAlgorithms CALG_SHA1 = CALG_SHA;
	/**
	 * The DES-MAC algorithm.
	 */
	public static final HashAlgorithms CALG_MAC = new HashAlgorithms(0x00008005);
	/**
	 * The HMAC algorithm.
	 */
	public static final HashAlgorithms CALG_HMAC = new HashAlgorithms(0x00008009);
	/**
	 * The combined MD5 and SHA1 hash. This is used in SSL 3.0.
	 */
	public static final HashAlgorithms CALG_SSL3_SHAMD5 = new HashAlgorithms(0x00008008);
	/**
	 * The TLS1 PRF algorithm.
	 */
	public static final HashAlgorithms CALG_TLS1PRF = new HashAlgorithms(0x0000800a);

	/**
	 * The constructor is package-private, so only this package can add algorithms. CALG_SHA1 is
	 * the same object as CALG_SHA, so an identity comparison with either one matches both.
	 */
	HashAlgorithms(int value){
		super(value);
	}
}
