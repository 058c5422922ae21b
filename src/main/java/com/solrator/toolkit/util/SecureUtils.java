package com.solrator.toolkit.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import javax.crypto.KeyGenerator;

/**
 * Helpers for handling sensitive data. The wipe methods accept null.
 */
public final class SecureUtils {

	private SecureUtils() {
	}

	public static void wipe(byte[] b) {
		if (b != null)
			Arrays.fill(b, (byte) 0);
	}

	public static void wipe(char[] c) {
		if (c != null)
			Arrays.fill(c, '\0');
	}

	/** Overwrites the characters of the buffer and empties it. */
	public static void wipe(StringBuffer sb) {
		if (sb != null) {
			for (int i = 0; i < sb.length(); i++)
				sb.setCharAt(i, '\0');
			// The characters are overwritten first, because setLength(0) alone leaves them in the
			// buffer's backing array.
			sb.setLength(0);
		}
	}

	/** @return a new array holding a followed by b */
	public static byte[] append(byte[] a, byte[] b) {
		// Neither a nor b may be null.
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** Encodes the characters with the platform's default charset, without making a String. */
	public static byte[] charToByte(char[] chars) {
		return encode(chars, Charset.defaultCharset());
	}

	public static byte[] charToByte(char[] chars, String characterEncoding) throws UnsupportedEncodingException {
		try {
			return encode(chars, Charset.forName(characterEncoding));
		} catch (IllegalArgumentException e) {
			// Charset.forName throws subclasses of IllegalArgumentException for bad or unknown
			// names; they become the checked exception the signature declares.
			throw new UnsupportedEncodingException(characterEncoding);
		}
	}

	private static byte[] encode(char[] chars, Charset charset) {
		ByteBuffer buffer = charset.encode(CharBuffer.wrap(chars));
		byte[] result = new byte[buffer.remaining()];
		buffer.get(result);
		// The encoder's buffer also holds the encoded secret, and its array may be longer than the
		// result, so it is zeroed once copied.
		if (buffer.hasArray())
			wipe(buffer.array());
		return result;
	}

	/** A key generator from the "Entrust" provider, or else from the first provider that has one. */
	public static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
		try {
			return KeyGenerator.getInstance(algorithm, "Entrust");
		} catch (GeneralSecurityException e) {
			return KeyGenerator.getInstance(algorithm);
		}
	}
}
