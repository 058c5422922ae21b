package com.solrator.toolkit.xencrypt.exceptions;

/**
 * An EncryptedData cannot be read, created, encrypted or decrypted.
 */
public class EncryptedDataException extends XMLEException {

	public EncryptedDataException(String messageId) {
		super(messageId);
	}

	/**
	 * The cause is kept; the message still comes from the id.
	 */
	public EncryptedDataException(String messageId, Throwable cause) {
		super(messageId, cause);
	}
}
