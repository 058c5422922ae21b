/*
 * Checked exception for encryption handler failures; EncryptorException narrows it to the
 * encryptor.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/**
 * Failure of an encryption handler (Encryptor or Decryptor).
 */
public class EncryptionHandlerException extends XMLEException {

	public EncryptionHandlerException(String messageId) {
		super(messageId);
	}

	public EncryptionHandlerException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	/**
	 * The args fill the MessageFormat pattern that the bundle holds for the id.
	 */
	public EncryptionHandlerException(String messageId, Object[] args) {
		super(messageId, args);
	}
}
