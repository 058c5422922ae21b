package com.solrator.toolkit.util;

import java.security.MessageDigest;

/**
 * A growable byte array. An array given to the constructor is kept (not copied), so wipe() also
 * zeroes it; arrays this class allocates itself are wiped when append replaces them. A null array (what
 * Cipher.update gives while it has no output yet) counts as no bytes.
 */
public class ByteArray {
	private byte[] array;
	private boolean own;

	public ByteArray() {
		array = new byte[0];
		own = true;
	}

	public ByteArray(byte[] array) {
		// own stays false, so append never wipes the caller's array. Only wipe() zeroes it.
		this.array = array == null ? new byte[0] : array;
	}

	public byte[] getArray() {
		return array;
	}

	public void append(byte[] bytes) {
		if (bytes == null)
			return;
		byte[] old = array;
		array = SecureUtils.append(old, bytes);
		if (own)
			SecureUtils.wipe(old);
		// From here on the array is one this class allocated, so the next append wipes it after
		// copying.
		own = true;
	}

	public boolean isEqual(byte[] other) {
		// Comparison time does not depend on where the bytes differ.
		return MessageDigest.isEqual(array, other);
	}

	/** Upper-case hex, two digits a byte. */
	public String toHexString() {
		StringBuffer sb = new StringBuffer(array.length * 2);
		for (int i = 0; i < array.length; i++) {
			// For example, byte -1 (0xFF) has high nibble 15 and low nibble 15, giving "FF".
			sb.append(Character.toUpperCase(Character.forDigit((array[i] >> 4) & 15, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(array[i] & 15, 16)));
		}
		return sb.toString();
	}

	/**
	 * Replaces the contents with the bytes of a hex string.
	 * @throws IllegalArgumentException for an odd number of digits
	 * @throws NumberFormatException for a character that is no hex digit
	 */
	public void fromHexString(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex digits: " + hex);
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("Not a hex string: " + hex);
			// For example, "A0" gives hi 10 and lo 0, so the byte is 0xA0 (-96).
			bytes[i] = (byte) (hi << 4 | lo);
		}
		array = bytes;
		own = true;
	}

	public void wipe() {
		SecureUtils.wipe(array);
	}
}
