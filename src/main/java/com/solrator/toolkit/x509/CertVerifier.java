package com.solrator.toolkit.x509;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Validates certificates to a trusted root. The issuers come from the root, the CA certificates of the
 * CertificateGraph and the cACertificate values of the issuer's entry in the directory; each certificate
 * of the path must be within its validity, each CA certificate a CA, and no certificate may be on the
 * certificateRevocationList of its issuer's entry. Critical extensions the verifier does not handle itself
 * go to the testlets of its ExtensionTester. Without a directory, or when it cannot be reached, only known
 * certificates are used and no revocation list is read.
 */
public class CertVerifier implements ValidationInfo {

	/**
	 * The path may hold up to 11 certificates. The size is checked before each issuer is added, so
	 * the certificate found as the 11th can still be the root and end the search.
	 */
	private static final int maxPathLength = 10;
	/**
	 * Critical extensions with these identifiers pass without a testlet; any other critical
	 * extension goes to the ExtensionTester.
	 */
	private static final Set<String> handledExtensions = Set.of("2.5.29.14", "2.5.29.15", "2.5.29.16",
			"2.5.29.19", "2.5.29.32", "2.5.29.35", "2.5.29.37");

	private final X509Certificate root;
	private final LdapDirectory directory;
	private final ExtensionTester extensionTester = new ExtensionTester();

	public CertVerifier(X509Certificate root, LdapDirectory directory, ClientSettings settings) {
		if (root == null)
			throw new IllegalArgumentException("'root' cannot be null");
		this.root = root;
		this.directory = directory;
	}

	public ExtensionTester getExtensionTester() {
		return extensionTester;
	}

	public ValidationInfo getCertificateStore() {
		return this;
	}

	/**
	 * Builds the path upwards, putting each issuer in front, so the root ends first and the given
	 * certificate last. The checks run only once the whole path is known. A certificate equal to
	 * the root gives a path of one.
	 */
	public X509Certificate[] validate(X509Certificate certificate) throws CertificationException {
		LinkedList<X509Certificate> path = new LinkedList<>();
		path.addFirst(certificate);
		for (X509Certificate current = certificate; !current.equals(root); current = path.getFirst()) {
			if (path.size() > maxPathLength)
				throw new CertificationException("The certification path of '" + certificate.getSubjectDN()
						+ "' is too long");
			X509Certificate issuer = findIssuer(current);
			// A self-signed certificate other than the root would be found as its own issuer. It
			// ends the search here instead of repeating until the length limit.
			if (issuer == null || issuer.equals(current))
				throw new CertificationException("Certificate '" + current.getSubjectDN()
						+ "' cannot be validated to the trusted root: its issuer '" + current.getIssuerDN()
						+ "' was not found");
			path.addFirst(issuer);
		}
		// One instant for the whole path, so every certificate is judged at the same time.
		Date now = new Date();
		for (int i = 0; i < path.size(); i++) {
			X509Certificate c = path.get(i);
			try {
				c.checkValidity(now);
			} catch (CertificateException e) {
				throw new CertificationException("Certificate '" + c.getSubjectDN() + "' is not valid now: "
						+ e.getMessage());
			}
			boolean[] keyUsage = c.getKeyUsage();
			// Only intermediate certificates must be CAs, not the root (index 0) or the end
			// certificate (last). Bit 5 of the key usage is keyCertSign, and it is required only
			// where a key usage is present.
			if (i > 0 && i < path.size() - 1 && (c.getBasicConstraints() < 0 || keyUsage != null && !keyUsage[5]))
				throw new CertificationException("Certificate '" + c.getSubjectDN() + "' is not a CA certificate");
			// The number of CA certificates below c: for root, A, B, end (size 4), A at index 1
			// needs a limit of at least 4 - 2 - 1 = 1, and B needs 0.
			if (i > 0 && i < path.size() - 1 && c.getBasicConstraints() < path.size() - 2 - i)
				throw new CertificationException("The certification path exceeds the path length limit of '"
						+ c.getSubjectDN() + "'");
			extensionTester.test(c, handledExtensions);
			// Each certificate is checked against the lists of the issuer before it. The root is
			// never checked.
			if (i > 0)
				checkRevocation(c, path.get(i - 1));
		}
		return path.toArray(new X509Certificate[0]);
	}

	/** The known or published CA certificate whose key signed the given certificate, null if none. */
	private X509Certificate findIssuer(X509Certificate certificate) {
		// The root comes first, then the graph, then the directory, so a known certificate wins
		// over a published one with the same name and key.
		List<X509Certificate> candidates = new ArrayList<>();
		candidates.add(root);
		candidates.addAll(List.of(CertificateGraph.Graph().getCertificates()));
		for (byte[] encoding : read(certificate.getIssuerDN().getRFC2253String(), "cACertificate")) {
			try {
				candidates.add(new X509Certificate(encoding));
			} catch (CertificateException e) {
				// not a certificate: skipped
			}
		}
		for (X509Certificate candidate : candidates) {
			// The name must match before the signature is tried. The first candidate whose key
			// verifies is taken.
			if (!candidate.getSubjectDN().equals(certificate.getIssuerDN()))
				continue;
			try {
				certificate.verify(candidate.getPublicKey());
				return candidate;
			} catch (GeneralSecurityException e) {
				// signed by another key
			}
		}
		return null;
	}

	private void checkRevocation(X509Certificate certificate, X509Certificate issuer) throws CertificationException {
		// Every list on the issuer's entry must verify with the issuer's key. One that does not
		// fails the validation even if the others do. An entry without lists revokes nothing.
		for (byte[] encoding : read(issuer.getSubjectDN().getRFC2253String(), "certificateRevocationList")) {
			X509CRL crl;
			try {
				crl = new X509CRL(encoding);
				crl.verify(issuer.getPublicKey());
			} catch (GeneralSecurityException e) {
				throw new CertificationException("The revocation list of '" + issuer.getSubjectDN()
						+ "' cannot be verified: " + e.getMessage());
			}
			if (crl.isRevoked(certificate))
				throw new RevocationException("Certificate '" + certificate.getSubjectDN() + "' (serial "
						+ certificate.getSerialNumber() + ") has been revoked");
		}
	}

	/** The values of an attribute of a directory entry; none if there is no directory, entry or value. */
	private byte[][] read(String dn, String attribute) {
		// No directory, no value and any naming error all give no values. An unreachable directory
		// therefore looks like an entry without certificates or lists.
		if (directory == null)
			return new byte[0][];
		try {
			byte[][] values = directory.getAttr(dn, attribute);
			return values != null ? values : new byte[0][];
		} catch (NamingException e) {
			return new byte[0][];
		}
	}
}
