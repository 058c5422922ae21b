/*
 * Keeps one process-wide list of CA certificates, reached through Graph(). addCertificate skips a
 * certificate the list already holds by equals, and getCertificates returns an array copy; both
 * are synchronized on the single instance, so concurrent adds and reads do not interleave.
 */
package com.solrator.toolkit.x509.certstore;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.List;

/** The CA certificates known to this process, shared by every certificate verifier. */
public class CertificateGraph {

	private static final CertificateGraph graph = new CertificateGraph();

	private final List<X509Certificate> certificates = new ArrayList<>();

	private CertificateGraph() {
	}

	public static CertificateGraph Graph() {
		return graph;
	}

	public synchronized void addCertificate(X509Certificate certificate) {
		if (!certificates.contains(certificate))
			certificates.add(certificate);
	}

	public synchronized X509Certificate[] getCertificates() {
		return certificates.toArray(new X509Certificate[0]);
	}
}
