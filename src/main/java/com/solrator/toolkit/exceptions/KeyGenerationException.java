package com.solrator.toolkit.exceptions;

/** A GeneralSecurityException: key generators are called where only that is caught. */
public class KeyGenerationException extends java.security.GeneralSecurityException {
	/**
	 * There is no form with a cause, so a wrapped failure's details go only into the message.
	 */
	public KeyGenerationException(String message) {
		super(message);
	}
}
