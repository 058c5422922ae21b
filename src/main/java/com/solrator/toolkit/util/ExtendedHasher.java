package com.solrator.toolkit.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives key material of any length from an input (a password, a seed) as one byte stream that
 * successive getOutput calls consume. The stream is BASEKEY || H("1" || BASEKEY) ||
 * H("2" || BASEKEY) ..., where BASEKEY is the input hashed count times (count of the first
 * getOutput after setInput), as for the password-based MAC of RFC 4210.
 */
public class ExtendedHasher {
	private final MessageDigest digest;
	private byte[] input;
	private byte[] baseKey;
	private byte[] block;
	private int used;
	private int blocks;

	/** Hashes with SHA-1. */
	public ExtendedHasher() {
		this(sha1());
	}

	public ExtendedHasher(MessageDigest digest) {
		this.digest = digest;
	}

	private static MessageDigest sha1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-1 is not available", e);
		}
	}

	/** Starts a new stream from a copy of the input. */
	public void setInput(byte[] input) {
		wipe();
		// A copy, so wipe() zeroes only this copy and never the caller's array.
		this.input = input.clone();
	}

	/** @return the next length bytes of the stream */
	public byte[] getOutput(int length, int count) {
		// count matters only on the first call after setInput. Later calls ignore it.
		if (input == null)
			throw new IllegalStateException("No input set");
		byte[] out = new byte[length];
		// For example, with SHA-1, getOutput(30) returns the 20 bytes of BASEKEY and then 10 bytes
		// of H("1" || BASEKEY).
		for (int off = 0; off < length;) {
			if (block == null || used == block.length)
				nextBlock(count);
			int n = Math.min(length - off, block.length - used);
			System.arraycopy(block, used, out, off, n);
			used += n;
			off += n;
		}
		return out;
	}

	private void nextBlock(int count) {
		if (baseKey == null) {
			byte[] k = input;
			// The do-while hashes at least once, even for a count of zero or less. A count of 3
			// gives H(H(H(input))).
			do {
				byte[] next = digest.digest(k);
				// Intermediate digests are wiped. The input copy stays until wipe or setInput.
				if (k != input)
					SecureUtils.wipe(k);
				k = next;
			} while (--count > 0);
			baseKey = k;
			block = baseKey;
		} else {
			// baseKey is still needed for later blocks, so only derived blocks are wiped.
			if (block != baseKey)
				SecureUtils.wipe(block);
			// update then digest hashes "n" || BASEKEY, with n counting up from 1.
			digest.update(Integer.toString(++blocks).getBytes(StandardCharsets.US_ASCII));
			block = digest.digest(baseKey);
		}
		used = 0;
	}

	/** Zeroes the input copy and the stream state. */
	public void wipe() {
		SecureUtils.wipe(input);
		SecureUtils.wipe(block);
		SecureUtils.wipe(baseKey);
		input = baseKey = block = null;
		used = blocks = 0;
	}
}
