package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * A user of the toolkit. So far only the members the XML encryption classes (and the Trustmanager
 * of an Encryptor) call: the user's decryption keys, their certificates and the CA certificate,
 * which the login fills.
 */
public class User {

	/** The decryption keys, current first; null while the user is not logged in. */
	private PrivateKey[] decryptionKeys;

	/** The certificates of the decryption keys, in the same order. */
	private X509Certificate[] decryptionCertificates;

	/** The certificate of the user's CA, the trust anchor of the user. */
	private X509Certificate caCertificate;

	private void checkLoggedIn() throws UserNotLoggedInException {
		if (decryptionKeys == null || decryptionCertificates == null)
			throw new UserNotLoggedInException("The user is not logged in.");
	}

	public X509Certificate getCaCertificate() throws UserNotLoggedInException {
		checkLoggedIn();
		return caCertificate;
	}

	/**
	 * The certificate of the current encryption key pair.
	 */
	public X509Certificate getEncryptionCertificate() throws UserNotLoggedInException {
		checkLoggedIn();
		return decryptionCertificates[0];
	}

	/**
	 * The current decryption key.
	 */
	public PrivateKey getDecryptionKey() throws UserNotLoggedInException {
		checkLoggedIn();
		return decryptionKeys[0];
	}

	/**
	 * The serial numbers (decimal) of the certificates of all decryption keys.
	 */
	public String[] getDecryptionSerialNumbers() throws UserNotLoggedInException {
		checkLoggedIn();
		String[] serials = new String[decryptionCertificates.length];
		for (int i = 0; i < serials.length; i++)
			serials[i] = decryptionCertificates[i].getSerialNumber().toString();
		return serials;
	}

	/**
	 * The issuers of the certificates of all decryption keys.
	 */
	public Name[] getDecryptionIssuers() throws UserNotLoggedInException {
		checkLoggedIn();
		Name[] issuers = new Name[decryptionCertificates.length];
		for (int i = 0; i < issuers.length; i++)
			issuers[i] = decryptionCertificates[i].getIssuerDN();
		return issuers;
	}
}
