package com.solrator.toolkit.xencrypt.exceptions;

/**
 * An EncryptedKey cannot be read or created.
 */
public class EncryptedKeyException extends XMLEException {

	public EncryptedKeyException(String messageId) {
		super(messageId);
	}

	/**
	 * The cause is kept; the message still comes from the id.
	 */
	public EncryptedKeyException(String messageId, Throwable cause) {
		super(messageId, cause);
	}
}
