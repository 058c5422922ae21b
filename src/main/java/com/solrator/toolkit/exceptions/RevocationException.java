package com.solrator.toolkit.exceptions;

/** The certificate is revoked. */
public class RevocationException extends CertificationException {
	/**
	 * A CertificationException, so handlers of certification failures also catch revocation.
	 */
	public RevocationException(String message) {
		super(message);
	}
}
