package com.solrator.toolkit.xencrypt.exceptions;

/**
 * Unchecked exception of the XML encryption classes, with a message id as XMLEException.
 */
public class XMLERuntimeException extends RuntimeException {

	private final String messageId;

	public XMLERuntimeException(String messageId) {
		this(messageId, null, null);
	}

	public XMLERuntimeException(String messageId, Throwable cause) {
		this(messageId, null, cause);
	}

	public XMLERuntimeException(String messageId, Object[] args, Throwable cause) {
		// Shares the lookup of XMLEException, so a missing text gives the same placeholder instead
		// of throwing.
		super(XMLEException.getMessage(messageId, args), cause);
		this.messageId = messageId;
	}
}
