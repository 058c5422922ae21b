/*
 * A checked exception that carries only a message and never a cause.
 */
package com.solrator.toolkit.exceptions;

public class TimeStampException extends Exception {
	public TimeStampException(String message) {
		super(message);
	}
}
