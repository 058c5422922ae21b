package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.X509TrustManagerException;
import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.x509.V3Extension;
import iaik.x509.extensions.BasicConstraints;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * Returns true for "trusted" certificates. Trusted means that an entity
 * accepts signatures made for the public key associated with the passed
 * certificate.
 * 
 * <P>
 * A certificate is considered trusted if it validates against the
 * certificate store associated with the key and certificate source.
 * </P>
 * 
 * @see X509TrustManagerInterface
 */

public class Trustmanager implements X509TrustManagerInterface {

	private KeyAndCertificateSource keySource = null;

	/**
	 * Static, so isTrusted calls are serialized across every Trustmanager instance, not only
	 * within this one.
	 */
	private static Object lock = new Object();

	private static final boolean DEBUG = false;


	public void putCRL(X509CRL crl){

	}

	private void exportCertificate(X509Certificate cert, String filen)
			throws UserNotLoggedInException, CertificationException {

		try {

			FileOutputStream fos = new FileOutputStream(filen);
			fos.write(cert.getEncoded());
			fos.flush();
			fos.close();

		} catch (Exception ex) {
		}

	}

	private void checkCertificate(X509Certificate certificate)
			throws UserNotLoggedInException, CertificationException {
	}

	/**
	 * Returns true if <b>cert </b> is determined to be valid against the
	 * certificate store associated with <b>keySource </b>.
	 * 
	 */

	private boolean validateCertificate(X509Certificate certificate)
			throws UserNotLoggedInException, CertificationException {

		iaik.x509.X509Certificate iaikcert = null;

		try {
			iaikcert = toIaikCertificate(certificate);
		} catch (Exception e) {

			// A certificate that cannot be re-encoded and parsed is reported as untrusted rather
			// than as an error.
			return false;
		}

		// Anything validate throws propagates, so reaching the return means validation passed.
		// keySource must be set, or this line throws.
		keySource.getCertStore().validate(iaikcert);

		return true;

	}

	/**
	 * Takes an arbitrary X509Certificate ( JCE or iaik) and returns an instance
	 * of iaik.x509.X509Certificate representing the certificate.
	 * 
	 */

	private iaik.x509.X509Certificate toIaikCertificate(X509Certificate cert)
			throws CertificateEncodingException, CertificateException {

		if (cert == null) {
			return null;
		}

		iaik.x509.X509Certificate x509 = null;

		byte[] certBytes = null;

		// Re-parsing the DER encoding always yields a new iaik instance, even when cert is already
		// one.
		certBytes = cert.getEncoded();

		x509 = new iaik.x509.X509Certificate(certBytes);

		return x509;

	}

	private iaik.x509.X509Certificate[] getAllCertificates() {

		Vector v = new Vector();

		// Graph certificates come first, so lookups that return the first match prefer them over
		// the user's own. Duplicates are kept.
		iaik.x509.X509Certificate[] certs = CertificateGraph.Graph()
				.getCertificates();

		for (int i = 0; i < certs.length; i++)

			v.addElement(certs[i]);

		// The loaded user's own certificates and CA chain are searched too.
		if (keySource != null) {
			v.addAll(Arrays.asList(keySource.getCertificateChain()));
			v.addElement(keySource.getVerificationCertificate());
			v.addElement(keySource.getEncryptionCertificate());
			// Drops the null entries that the chain, verification or encryption certificate may
			// have added.
			v.removeAll(Collections.singleton(null));
		}

		certs = new iaik.x509.X509Certificate[v.size()];
		v.copyInto(certs);
		return certs;

	}

	public X509Certificate getCertificate(byte[] key) throws X509TrustManagerException {

		iaik.x509.X509Certificate x509 = null;

		try {

			iaik.x509.X509Certificate[] certs = null;

			certs = getAllCertificates();

			if (certs.length == 0) {
				return null;
			}

			for (int i = 0; i < certs.length; i++) {

				x509 = certs[i];

				byte[] ski = null;

				iaik.x509.extensions.SubjectKeyIdentifier subject = null;

				subject = (iaik.x509.extensions.SubjectKeyIdentifier) x509
						.getExtension(iaik.x509.extensions.SubjectKeyIdentifier.oid);

				if (subject == null)
					continue;

				ski = subject.get();

				// Lengths are compared first so the inner loop cannot index past key; a match
				// requires identical bytes.
				if (ski.length == key.length) {

					boolean different = false;

					for (int j = 0; j < ski.length; j++) {
						if (ski[j] != key[j]) {

							different = true;
							break;

						}
					}

					if (false == different) {

						x509 = certs[i];

						return x509;
					}

				}
			}

		} catch (Exception ex) {
		}

		// Any exception during the search ends it with null instead of an
		// X509TrustManagerException.
		return null;

	}

	/**
	 * <p>
	 * Searches all the certificates stored in the certificate graph
	 * CertificateGraph.Graph().getCertificates() and the loaded user's own
	 * certificates for the certificate specified
	 * by issuer and serialNumber. Uses name normalization to account for
	 * issuerName strings that are unusual in format but legal.
	 * </p>
	 * 
	 * @param issuerName
	 *            Name of the certificate issuer.
	 * @param serialNumber
	 *            Serial Number of the certificate.
	 * @return X509Certificate object if found, else returns null.
	 * @throws X509TrustManagerException
	 */
	
	 public X509Certificate getCertificate
	 	(Principal issuerName,
		 BigInteger serialNumber)
	     	throws X509TrustManagerException {

		iaik.x509.X509Certificate x509 = null;

		try {

			iaik.x509.X509Certificate[] certs = null;

			certs = getAllCertificates();

			if (certs.length == 0) {
				return null;
			}

			// Both sides are parsed into Name, so differently spelled but equal DNs match where
			// their strings would not.
			Name issuer = new Name(issuerName.getName());

			for (int i = 0; i < certs.length; i++) {

				x509 = certs[i];

				// Compares the candidate's issuer DN; a match also needs an equal serial number.
				Name subject = new Name(x509.getIssuerDN().getName());

				if (subject.equals(issuer)) {

					if (x509.getSerialNumber().equals(serialNumber)) {
						return x509;
					}
				}
			}

		} catch (Exception ex) {
		}

		return null;
	 }

	public boolean isTrusted(X509Certificate cert) throws X509TrustManagerException {

		try {
		synchronized (lock) {

			return validateCertificate(cert);
		}
		}
		catch (Exception ex) {

			String msg[] = new String[1];

			msg[0] = ex.toString();

			// Every failure, including a missing keySource, is rethrown under code
			// X509TrustManager.100 with the exception text as its only parameter.
			throw new X509TrustManagerException("X509TrustManager.100", msg);

		}

	}

	/**
	 * Returns a non empty set of X509Certificates only, or null. Does not
	 * return any certificates without a key usage extension.
	 * 
	 * @throws X509TrustManagerException
	 */
	public X509Certificate[] getCertificates(Principal subjectName) throws X509TrustManagerException {

		iaik.x509.X509Certificate x509 = null;

		Vector v = new Vector();

		try {

			iaik.x509.X509Certificate[] certs = null;

			certs = getAllCertificates();

			if (certs.length == 0) {
				return null;
			}

			Name subject = new Name(subjectName.getName());

			for (int i = 0; i < certs.length; i++) {

				x509 = certs[i];

				Name issuer = new Name(x509.getSubjectDN().getName());

				if (issuer.equals(subject)) {

					// The re-parsed copy is used only to read the extension; the original certs[i]
					// is what gets returned.
					x509 = toIaikCertificate(x509);

					V3Extension ext = null;
					ext = x509.getExtension(iaik.x509.extensions.KeyUsage.oid);

					// Certificates without a key usage extension are never returned. A
					// non-critical one is accepted whatever its bits; a critical one needs
					// digitalSignature (bit 0) or nonRepudiation (bit 1).
					if (ext != null) {
						if ((ext.isCritical() == true)) {
							boolean[] flags = certs[i].getKeyUsage();

							if (flags[0] != true && flags[1] != true) {
								continue;
							}

						}

						v.addElement(certs[i]);

					}

				}
			}

		} catch (Exception ex) {
		}

		// An exception mid-search keeps the matches found so far.
		if (v.isEmpty() == true) {

			return null;
		}

		X509Certificate[] certs = new X509Certificate[v.size()];

		v.copyInto(certs);

		return certs;
	}

	public void putCertificates(X509Certificate[] certs) {

		if (certs == null) {
			return;
		}



		for (int i = 0; i < certs.length; i++) {

			iaik.x509.X509Certificate x509 = null;

			try {

				x509 = toIaikCertificate(certs[i]);

				// A critical key usage must allow signing.
				V3Extension keyUsage = x509
						.getExtension(iaik.x509.extensions.KeyUsage.oid);

				if (keyUsage != null && (keyUsage.isCritical() == true)) {

					boolean[] flags = x509.getKeyUsage();

					// Skip if neither digital signature nor non-repudiation is set.
					if (flags[0] != true && flags[1] != true) {
						continue;
					}

				}

				BasicConstraints bc = (BasicConstraints) x509
						.getExtension(iaik.x509.extensions.BasicConstraints.oid);

				// Only certificates marked as CA through basic constraints enter the graph; a
				// missing extension means rejection.
				if (bc == null) {
					continue;
				}

				if (bc.ca() != true) {
					continue;
				}

			} catch (Exception ex) {
				// A certificate that fails to parse is skipped silently; the remaining ones are
				// still added.
				continue;
			}

			// The graph is shared, so added CAs become visible to every Trustmanager.
			CertificateGraph.Graph().addCertificate(x509);

		}

	}

	/**
	 * <p>
	 * Creates the key and certificate source for the given user.
	 */
	public void load(User user) throws UserNotLoggedInException {
		// A null user leaves any existing keySource unchanged.
		if (user == null)
			return;
		try {
			keySource = new KeyAndCertificateSource(user);
		} catch (UserFatalException ex) {
			throw new UserNotLoggedInException(
					"Either the user is not logged in "
							+ " or a valid certificate chain to a root CA was not found."
							+ ex.toString());
		}
	}

	public Trustmanager(KeyAndCertificateSource kcSource) {

		this.keySource = kcSource;
	}

	public Trustmanager(User user) throws UserNotLoggedInException {
		load(user);
	}

	/**
	 * Without a keySource, lookups search only the graph, and isTrusted throws for any certificate
	 * that parses.
	 */
	public Trustmanager() {
	}

}
