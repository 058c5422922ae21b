/*
 * A checked exception carrying only a message; RevocationException and CertificationRootException
 * extend it.
 */
package com.solrator.toolkit.exceptions;

public class CertificationException extends Exception {
	public CertificationException(String message) {
		super(message);
	}
}
