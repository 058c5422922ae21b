package com.solrator.toolkit.util;

/**
 * The reference number and authorization code a certification authority hands out for creating or
 * recovering a user.
 */
public class AuthorizationCode {

	private final SecureStringBuffer referenceNumber;
	private final SecureStringBuffer authorizationCode;

	/**
	 * Both buffers are kept as given, not copied. Wiping them elsewhere also wipes the values this
	 * object returns.
	 */
	public AuthorizationCode(SecureStringBuffer referenceNumber, SecureStringBuffer authorizationCode) {
		this.referenceNumber = referenceNumber;
		this.authorizationCode = authorizationCode;
	}

	public SecureStringBuffer getReferenceNumber() {
		return referenceNumber;
	}

	public SecureStringBuffer getAuthorizationCode() {
		return authorizationCode;
	}
}
