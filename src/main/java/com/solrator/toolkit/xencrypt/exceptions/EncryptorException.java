/*
 * Checked exception for encryptor failures; handlers that catch EncryptionHandlerException also
 * catch this one.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/**
 * Failure of the Encryptor.
 */
public class EncryptorException extends EncryptionHandlerException {

	public EncryptorException(String messageId) {
		super(messageId);
	}

	public EncryptorException(String messageId, Throwable cause) {
		super(messageId, cause);
	}
}
