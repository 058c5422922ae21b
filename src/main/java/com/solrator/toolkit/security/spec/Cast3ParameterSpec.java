package com.solrator.toolkit.security.spec;

/**
 * The IV and key length in bits (40 or 64) of CAST3 in CBC mode.
 */
public class Cast3ParameterSpec extends IvParameterSpec {

	private final int keyLength;

	/**
	 * keyLength is in bits, 40 or 64. The IV goes to the IV spec.
	 */
	public Cast3ParameterSpec(int keyLength, byte[] iv) {
		super(iv);
		this.keyLength = keyLength;
	}
}
