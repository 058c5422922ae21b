package com.solrator.toolkit.exceptions;

public class EntrustPKIXCMPException extends Exception {
	public EntrustPKIXCMPException(String message) {
		super(message);
	}
	public EntrustPKIXCMPException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getMessageChain() {
		return UserFatalException.messageChain(this);
	}
}
