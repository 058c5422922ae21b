/*
 * A checked exception that carries only a message and never a cause.
 */
package com.solrator.toolkit.exceptions;

public class UserAlreadyLoggedInException extends Exception {
	public UserAlreadyLoggedInException(String message) {
		super(message);
	}
}
