/*
 * A checked message-only exception; unlike RevocationException, it is not a
 * CertificationException.
 */
package com.solrator.toolkit.exceptions;

public class RevocationWarningException extends Exception {
	public RevocationWarningException(String message) {
		super(message);
	}
}
