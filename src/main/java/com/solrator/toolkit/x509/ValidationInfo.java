package com.solrator.toolkit.x509;

import com.solrator.toolkit.exceptions.CertificationException;

import iaik.x509.X509Certificate;

/** What a CMP exchange needs to validate the certificates of the Security Manager. */
public interface ValidationInfo {

	/** The store that validates certificates to the trusted root. */
	ValidationInfo getCertificateStore();

	/**
	 * Validates a certificate to the trusted root.
	 *
	 * @return the certification path, the root first and the given certificate last
	 */
	X509Certificate[] validate(X509Certificate certificate) throws CertificationException;
}
