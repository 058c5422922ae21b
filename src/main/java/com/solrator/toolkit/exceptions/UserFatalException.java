package com.solrator.toolkit.exceptions;

public class UserFatalException extends Exception {
	public UserFatalException(String message) {
		super(message);
	}
	public UserFatalException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The messages of this exception and of its causes, outermost first, joined by "; ". */
	public String getMessageChain() {
		return messageChain(this);
	}

	/**
	 * Package-private so the other exceptions here share it. A cause without a message shows its
	 * class name, e.g. "Login failed; java.io.IOException".
	 */
	static String messageChain(Throwable t) {
		StringBuffer sb = new StringBuffer();
		for (; t != null; t = t.getCause()) {
			String m = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(m);
		}
		return sb.toString();
	}
}
