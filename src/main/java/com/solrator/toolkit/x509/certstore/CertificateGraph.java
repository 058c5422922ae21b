package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.exceptions.CertificationException;

import iaik.x509.X509Certificate;

import java.util.Vector;

/**
 * The CA certificates known to the toolkit, one graph for all users (<code>Graph()</code>).
 */
public class CertificateGraph {

	private static final CertificateGraph graph = new CertificateGraph();

	private final Vector certificates = new Vector();

	public static CertificateGraph Graph() {
		return graph;
	}

	public synchronized void addCertificate(X509Certificate certificate) {
		if (!certificates.contains(certificate))
			certificates.addElement(certificate);
	}

	public synchronized X509Certificate[] getCertificates() {
		X509Certificate[] result = new X509Certificate[certificates.size()];
		certificates.copyInto(result);
		return result;
	}

	/**
	 * Validates the certificate up to a self-signed certificate of the graph: every certificate
	 * of the chain must be valid now and signed by the next one.
	 *
	 * @return the chain, root first
	 */
	public X509Certificate[] validate(X509Certificate certificate) throws CertificationException {
		Vector chain = new Vector();
		X509Certificate current = certificate;
		while (chain.size() <= certificates.size()) {
			try {
				current.checkValidity();
			} catch (Exception e) {
				throw new CertificationException("The certificate of " + current.getSubjectDN() + " is not valid now.");
			}
			chain.insertElementAt(current, 0);
			X509Certificate issuer = findIssuer(current);
			if (issuer == null)
				throw new CertificationException("No trusted issuer of " + current.getSubjectDN() + " is known.");
			if (issuer.equals(current)) {
				X509Certificate[] result = new X509Certificate[chain.size()];
				chain.copyInto(result);
				return result;
			}
			current = issuer;
		}
		throw new CertificationException("The chain of " + certificate.getSubjectDN() + " is too long.");
	}

	private synchronized X509Certificate findIssuer(X509Certificate certificate) {
		for (int i = 0; i < certificates.size(); i++) {
			X509Certificate ca = (X509Certificate) certificates.elementAt(i);
			try {
				if (ca.getSubjectDN().equals(certificate.getIssuerDN())) {
					certificate.verify(ca.getPublicKey());
					return ca;
				}
			} catch (Exception e) {
				// signed by another key of that name
			}
		}
		return null;
	}
}
