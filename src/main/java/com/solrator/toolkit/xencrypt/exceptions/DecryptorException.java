/*
 * Carries a message id to EncryptionHandlerException, optionally with the causing throwable or
 * with arguments for the message, for failures of the Decryptor.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/**
 * Failure of the Decryptor.
 */
public class DecryptorException extends EncryptionHandlerException {

	public DecryptorException(String messageId) {
		super(messageId);
	}

	public DecryptorException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public DecryptorException(String messageId, Object[] args) {
		super(messageId, args);
	}
}
