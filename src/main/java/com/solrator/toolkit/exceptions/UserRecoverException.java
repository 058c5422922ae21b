package com.solrator.toolkit.exceptions;

/** A failure after which the user may need to be recovered; a UserFatalException. */
public class UserRecoverException extends UserFatalException {
	/**
	 * The only form takes a cause, which getMessageChain lists after this message.
	 */
	public UserRecoverException(String message, Throwable cause) {
		super(message, cause);
	}
}
