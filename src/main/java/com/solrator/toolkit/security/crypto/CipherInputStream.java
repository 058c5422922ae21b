package com.solrator.toolkit.security.crypto;

import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Reads data through a cipher. A bad padding or block at the end is reported as an IOException
 * rather than dropped.
 */
public class CipherInputStream extends javax.crypto.CipherInputStream {

	/**
	 * The cipher must already be initialized. The stream reads through it as given and does not
	 * initialize it.
	 */
	public CipherInputStream(InputStream in, Cipher cipher) {
		super(in, cipher);
	}
}
