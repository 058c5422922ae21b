/*
 * Checked exception for encrypted element set failures; XMLEException turns the id into a message
 * from the xencryptMessages bundle.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/**
 * Failure of an encrypted element set.
 */
public class EncryptedElementSetException extends XMLEException {

	public EncryptedElementSetException(String messageId) {
		super(messageId);
	}

	public EncryptedElementSetException(String messageId, Throwable cause) {
		super(messageId, cause);
	}
}
