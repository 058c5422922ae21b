package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.CertificationException;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/** Checks one kind of critical certificate extension that the verifier does not know itself. */
public interface ExtensionTestlet {

	/** Throws if the certificate must be refused because of this extension. */
	void test(X509Certificate certificate, V3Extension extension) throws CertificationException;
}
