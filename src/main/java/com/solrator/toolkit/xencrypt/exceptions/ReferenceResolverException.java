package com.solrator.toolkit.xencrypt.exceptions;

/**
 * The CipherReference of an EncryptedData cannot be resolved.
 */
public class ReferenceResolverException extends XMLEException {

	/**
	 * The cause is kept; the message still comes from the id.
	 */
	public ReferenceResolverException(String messageId, Throwable cause) {
		super(messageId, cause);
	}
}
