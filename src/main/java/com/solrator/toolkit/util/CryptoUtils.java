package com.solrator.toolkit.util;

import java.math.BigInteger;

public final class CryptoUtils {

	private CryptoUtils() {
	}

	/** The unsigned big-endian bytes of a non-negative number, without the sign byte toByteArray adds. */
	public static byte[] getMagnitude(BigInteger value) {
		byte[] bytes = value.toByteArray();
		// Drops the zero sign byte. For example, 255 gives {0, -1} from toByteArray and {-1} here.
		// Zero stays {0}.
		if (bytes.length > 1 && bytes[0] == 0) {
			byte[] magnitude = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, magnitude, 0, magnitude.length);
			return magnitude;
		}
		return bytes;
	}
}
