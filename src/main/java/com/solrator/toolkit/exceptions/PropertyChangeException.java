/*
 * A checked exception built either with no message or with a message.
 */
package com.solrator.toolkit.exceptions;

public class PropertyChangeException extends Exception {
	public PropertyChangeException() {
	}
	public PropertyChangeException(String message) {
		super(message);
	}
}
