package com.solrator.toolkit.security.spec;

/**
 * The initialization vector of a block cipher in a feedback mode. Without arguments it is eight
 * zero bytes, the IV that the token wrap of private keys and its native unwrap both use.
 */
public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec {

	public IvParameterSpec() {
		// A new array on every call, so no two instances share one IV array.
		this(new byte[8]);
	}

	public IvParameterSpec(byte[] iv) {
		super(iv);
	}
}
