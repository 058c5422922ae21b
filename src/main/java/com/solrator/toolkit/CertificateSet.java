package com.solrator.toolkit;

import java.util.Enumeration;
import java.util.Vector;

import iaik.x509.X509Certificate;

/**
 * A set of X.509 certificates (iaik.x509.X509Certificate) in the order they were added.
 */
public class CertificateSet {

	private final Class type;
	private final Vector certificates = new Vector();

	/**
	 * @throws ClassNotFoundException if the certificate class cannot be loaded
	 */
	public CertificateSet() throws ClassNotFoundException {
		type = Class.forName("iaik.x509.X509Certificate");
	}

	public CertificateSet(CertificateSet set) {
		type = set.type;
		// Copies the element references into a new Vector; the certificates themselves are shared
		// with the source set.
		certificates.addAll(set.certificates);
	}

	/**
	 * Adds a certificate once.
	 *
	 * @throws ClassCastException if the object is no certificate
	 */
	public void addElement(Object certificate) {
		// The cast throws ClassCastException for a non-certificate before anything is stored.
		// contains compares with equals, so a second equal certificate is not added.
		if (!certificates.contains(type.cast(certificate))) {
			certificates.addElement(certificate);
		}
	}

	public void removeAll() {
		certificates.removeAllElements();
	}

	public Enumeration elements() {
		return certificates.elements();
	}

	public int size() {
		return certificates.size();
	}

	public X509Certificate[] getCertificates() {
		X509Certificate[] result = new X509Certificate[certificates.size()];
		certificates.copyInto(result);
		return result;
	}
}
