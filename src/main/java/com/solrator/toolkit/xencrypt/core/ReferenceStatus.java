package com.solrator.toolkit.xencrypt.core;

/**
 * Whether the data a reference of an EncryptedKey points to has been decrypted.
 */
interface ReferenceStatus {

	/**
	 * True once the referenced data no longer needs decrypting.
	 */
	boolean isResolved();
}
