package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.CertificationException;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Holds the testlets of a verifier, one per extension identifier, and runs them. */
public class ExtensionTester {

	/**
	 * One testlet per identifier. Adding another for the same identifier replaces it.
	 */
	private final Map<ObjectID, ExtensionTestlet> testlets = new HashMap<>();

	public synchronized void addTestlet(ExtensionTestlet testlet, ObjectID oid) {
		testlets.put(oid, testlet);
	}

	/**
	 * Checks each critical extension of the certificate that is not among the handled ones: it needs a
	 * testlet, and the testlet must accept it.
	 */
	public synchronized void test(X509Certificate certificate, Set<String> handled) throws CertificationException {
		Set<String> critical = certificate.getCriticalExtensionOIDs();
		// No critical extensions at all gives null here.
		if (critical == null)
			return;
		for (String id : critical) {
			// Extensions the verifier handles are skipped. Non-critical extensions are never
			// tested.
			if (handled.contains(id))
				continue;
			ObjectID oid = new ObjectID(id);
			ExtensionTestlet testlet = testlets.get(oid);
			// A critical extension nobody checks refuses the certificate.
			if (testlet == null)
				throw new CertificationException("Certificate '" + certificate.getSubjectDN()
						+ "' has the unsupported critical extension " + id);
			try {
				// The lock is held while the testlet runs, so addTestlet waits until the test
				// ends.
				testlet.test(certificate, certificate.getExtension(oid));
			} catch (X509ExtensionInitException e) {
				throw new CertificationException("Cannot read the extension " + id + " of certificate '"
						+ certificate.getSubjectDN() + "': " + e.getMessage());
			}
		}
	}
}
