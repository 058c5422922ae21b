/*
 * A checked message-only exception, outside the CertificationException and RevocationException
 * hierarchy.
 */
package com.solrator.toolkit.exceptions;

public class UserCertificateRevokedException extends Exception {
	public UserCertificateRevokedException(String message) {
		super(message);
	}
}
