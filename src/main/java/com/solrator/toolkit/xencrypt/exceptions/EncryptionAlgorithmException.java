package com.solrator.toolkit.xencrypt.exceptions;

/**
 * Failure of an encryption or key wrap algorithm.
 */
public class EncryptionAlgorithmException extends XMLEException {

	public EncryptionAlgorithmException(String messageId) {
		super(messageId);
	}

	/**
	 * The cause is kept; the message still comes from the id.
	 */
	public EncryptionAlgorithmException(String messageId, Throwable cause) {
		super(messageId, cause);
	}
}
