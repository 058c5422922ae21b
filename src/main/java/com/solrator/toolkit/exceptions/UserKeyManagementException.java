/*
 * A checked exception with an optional cause; getMessageChain joins the messages of this exception
 * and its causes, outermost first, with "; ".
 */
package com.solrator.toolkit.exceptions;

public class UserKeyManagementException extends Exception {
	public UserKeyManagementException(String message) {
		super(message);
	}
	public UserKeyManagementException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getMessageChain() {
		return UserFatalException.messageChain(this);
	}
}
