package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

/**
 * The keys and certificates of a logged-in user. So far only what Trustmanager calls.
 */
public class KeyAndCertificateSource {

	public KeyAndCertificateSource(User user) throws UserFatalException {
		try {
			user.getEncryptionCertificate();
		} catch (UserNotLoggedInException e) {
			throw new UserFatalException("The user is not logged in.", e);
		}
	}

	/**
	 * The store certificates are validated against: the known CA certificates.
	 */
	public CertificateGraph getCertStore() {
		return CertificateGraph.Graph();
	}
}
