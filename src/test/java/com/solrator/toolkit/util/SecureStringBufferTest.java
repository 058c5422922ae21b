/*
 * Builds SecureStringBuffer from a String, a char array and a byte stream, and checks that the
 * three are equal and convert back. It then wipes one buffer and reads its private byte array
 * through reflection to check that the array was zeroed.
 */
package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class SecureStringBufferTest {

	@Test
	void secretFromStringCharsAndStreamIsConvertedComparedAndWiped() throws Exception {
		String secret = "p\u00e4ssw\u00f6rd";
		SecureStringBuffer fromString = new SecureStringBuffer(secret);
		SecureStringBuffer fromChars = new SecureStringBuffer(secret.toCharArray());
		SecureStringBuffer fromStream = new SecureStringBuffer(new ByteArrayInputStream(secret.getBytes()));

		assertEquals(fromString, fromChars);
		assertEquals(fromString, fromStream);
		assertNotEquals(fromString, new SecureStringBuffer("password"));
		// each conversion works on a copy, so the buffer can be read again
		assertArrayEquals(secret.toCharArray(), fromString.toCharArray());
		assertArrayEquals(secret.toCharArray(), fromString.toCharArray());
		assertArrayEquals(secret.getBytes("UTF-8"), fromString.toUTF8ByteArray());
		assertArrayEquals(secret.getBytes("ISO-8859-1"), fromString.toISO88591ByteArray());
		assertEquals(secret, fromString.toString());

		// The array is taken before wipe, so the check is on the very array the buffer held, not
		// on a replacement.
		byte[] held = heldBytes(fromString);
		fromString.wipe();
		for (byte b : held)
			assertEquals(0, b);
		assertEquals("", fromString.toString());
		// A wiped buffer no longer equals one that still holds the same secret.
		assertNotEquals(fromString, fromChars);
	}

	private static byte[] heldBytes(SecureStringBuffer ssb) throws Exception {
		// Reaches through two private fields named data: first the SecureByteArray inside the
		// buffer, then its byte array.
		Field data = SecureStringBuffer.class.getDeclaredField("data");
		data.setAccessible(true);
		Field bytes = SecureByteArray.class.getDeclaredField("data");
		bytes.setAccessible(true);
		return (byte[]) bytes.get(data.get(ssb));
	}
}
