/*
 * Maps a protection-algorithm name to a MAC name, gets that MAC from the "Entrust" provider,
 * initialises it with the key and any parameters, and returns the MAC of the data in one call.
 * Nothing is kept between calls.
 */
package com.solrator.toolkit.util;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Mac;

/**
 * The 8-byte CBC-MACs of the "Entrust" provider, chosen by the names of the INI-file protection
 * algorithms ("pbeWithSHA1AndCAST5-CBC" and the like).
 */
public final class MacGenerator {

	private MacGenerator() {
	}

	public static byte[] generate(String algorithm, Key key, byte[] data) throws GeneralSecurityException {
		return generate(algorithm, key, data, null);
	}

	public static byte[] generate(String algorithm, Key key, byte[] data, AlgorithmParameterSpec params)
			throws GeneralSecurityException {
		// A new Mac is made per call, so calls from different threads share no state; if the
		// provider is not installed, getInstance throws NoSuchProviderException.
		Mac mac = Mac.getInstance(macName(algorithm), "Entrust");
		mac.init(key, params);
		return mac.doFinal(data);
	}

	/**
	 * Names are matched ignoring case, so "PBEWITHSHA1ANDDES-CBC" gives "DES"; any other name
	 * throws before a provider is asked.
	 */
	private static String macName(String algorithm) throws NoSuchAlgorithmException {
		if (algorithm.equalsIgnoreCase("pbeWithSHA1AndCAST5-CBC"))
			return "CAST128";
		if (algorithm.equalsIgnoreCase("pbeWithSHA1AndDES-CBC"))
			return "DES";
		if (algorithm.equalsIgnoreCase("pbeWithSHA1AndDES-EDE3-CBC"))
			return "DESede";
		if (algorithm.equalsIgnoreCase("pbeWithSHA1AndIDEA-CBC"))
			return "IDEA";
		throw new NoSuchAlgorithmException("Unknown MAC algorithm: " + algorithm);
	}
}
