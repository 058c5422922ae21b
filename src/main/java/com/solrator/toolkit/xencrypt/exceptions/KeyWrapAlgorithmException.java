package com.solrator.toolkit.xencrypt.exceptions;

/**
 * A key wrap algorithm cannot be created.
 */
public class KeyWrapAlgorithmException extends XMLEException {

	public KeyWrapAlgorithmException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	/**
	 * The args fill the MessageFormat placeholders of the bundle text.
	 */
	public KeyWrapAlgorithmException(String messageId, Object[] args) {
		super(messageId, args);
	}
}
