/*
 * A checked exception that carries only a message and never a cause.
 */
package com.solrator.toolkit.exceptions;

public class UserBadPasswordException extends Exception {
	public UserBadPasswordException(String message) {
		super(message);
	}
}
