package com.solrator.toolkit.util;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A byte array holding sensitive data. The array given to the constructor is kept (not copied),
 * so wipe() zeroes it; getByteArray() hands out copies, which the caller may wipe.
 */
public class SecureByteArray implements Serializable {
	private byte[] data;
	private final int sensitivity;

	public SecureByteArray(byte[] data, int sensitivity) {
		if (data == null)
			throw new IllegalArgumentException("'data' cannot be null");
		// The caller's array is kept, not copied, so wipe() zeroes the caller's array.
		this.data = data;
		this.sensitivity = sensitivity;
	}

	/** @return a copy of the data */
	public byte[] getByteArray() {
		return data.clone();
	}

	public int getSensitivity() {
		return sensitivity;
	}

	/** Zeroes the data and leaves this array empty. */
	public void wipe() {
		SecureUtils.wipe(data);
		// After wipe, getByteArray returns an empty array rather than null.
		data = new byte[0];
	}

	public boolean equals(Object o) {
		// MessageDigest.isEqual takes no less time when the arrays differ early.
		return o instanceof SecureByteArray && MessageDigest.isEqual(data, ((SecureByteArray) o).data);
	}

	public int hashCode() {
		// Content-based, consistent with equals.
		return Arrays.hashCode(data);
	}
}
