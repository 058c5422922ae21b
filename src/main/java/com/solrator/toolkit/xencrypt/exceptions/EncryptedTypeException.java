package com.solrator.toolkit.xencrypt.exceptions;

/**
 * An illegal Id or Type of an EncryptedData.
 */
public class EncryptedTypeException extends XMLEException {

	/**
	 * The message id is a key of the xencryptMessages bundle.
	 */
	public EncryptedTypeException(String messageId) {
		super(messageId);
	}
}
