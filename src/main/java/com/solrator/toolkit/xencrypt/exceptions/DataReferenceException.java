package com.solrator.toolkit.xencrypt.exceptions;

/**
 * The ReferenceList of an EncryptedKey cannot be read.
 */
public class DataReferenceException extends XMLEException {

	/**
	 * The message id is a key of the xencryptMessages bundle.
	 */
	public DataReferenceException(String messageId) {
		super(messageId);
	}
}
