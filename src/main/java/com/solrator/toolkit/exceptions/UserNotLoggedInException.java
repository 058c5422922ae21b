/*
 * A checked exception that carries only a message and never a cause.
 */
package com.solrator.toolkit.exceptions;

public class UserNotLoggedInException extends Exception {
	public UserNotLoggedInException(String message) {
		super(message);
	}
}
