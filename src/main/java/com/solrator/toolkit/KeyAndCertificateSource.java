package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.ValidationInfo;

/**
 * The keys and certificates of a logged-in user. So far only what Trustmanager calls.
 */
public class KeyAndCertificateSource {

	private final CertVerifier certVerifier;

	public KeyAndCertificateSource(User user) throws UserFatalException {
		try {
			certVerifier = new CertVerifier(user.getCaCertificate(), null, null);
		} catch (UserNotLoggedInException e) {
			throw new UserFatalException("The user is not logged in.", e);
		}
	}

	/**
	 * The store that validates certificates to the user's CA certificate.
	 */
	public ValidationInfo getCertStore() {
		return certVerifier.getCertificateStore();
	}
}
