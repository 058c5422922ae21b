package com.solrator.toolkit.exceptions;

import com.solrator.toolkit.capi.Error;

public class CapiException extends Exception {
	/**
	 * Only the native-code constructor sets this; the other two leave it null.
	 */
	private Error systemError;

	public CapiException(String message) {
		super(message);
	}
	public CapiException(String message, Throwable cause) {
		super(message, cause);
	}
	/** Thrown by the natives with the system error code (GetLastError) of the failed call. */
	public CapiException(String message, int systemError) {
		super(message);
		this.systemError = Error.intToError(systemError);
	}

	/** The system error of a failed native call, null when the failure was found in Java. */
	public Error getSystemError() {
		return systemError;
	}
}
