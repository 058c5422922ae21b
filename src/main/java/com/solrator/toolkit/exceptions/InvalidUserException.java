/*
 * A checked exception built with no message, a message, or a message and its cause.
 */
package com.solrator.toolkit.exceptions;

public class InvalidUserException extends Exception {
	public InvalidUserException() {
	}
	public InvalidUserException(String message) {
		super(message);
	}
	public InvalidUserException(String message, Throwable cause) {
		super(message, cause);
	}
}
