package com.solrator.toolkit.exceptions;

/** The root CA certificate cannot be used. */
public class CertificationRootException extends CertificationException {
	/**
	 * A CertificationException, so handlers of certification failures also catch this.
	 */
	public CertificationRootException(String message) {
		super(message);
	}
}
