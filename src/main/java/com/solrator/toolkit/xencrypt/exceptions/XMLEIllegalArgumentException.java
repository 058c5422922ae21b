package com.solrator.toolkit.xencrypt.exceptions;

/**
 * Thrown for an illegal (e.g. null) argument.
 */
public class XMLEIllegalArgumentException extends XMLERuntimeException {

	public XMLEIllegalArgumentException(String messageId, Object[] args) {
		// No cause; the args format the bundle text as a MessageFormat pattern.
		super(messageId, args, null);
	}
}
