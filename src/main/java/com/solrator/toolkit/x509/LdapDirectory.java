package com.solrator.toolkit.x509;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.naming.NamingException;

/** A directory holding the certificates and revocation lists of users and CAs. */
public interface LdapDirectory {

	/**
	 * The values of an attribute of the entry with the given (RFC 2253) name, null if the entry has no such
	 * attribute.
	 *
	 * @throws javax.naming.NameNotFoundException if there is no such entry
	 */
	byte[][] getAttr(String dn, String attribute) throws NamingException;

	/** Whether the directory can be reached now. */
	boolean isAvailable();

	/** The credentials with which the client authenticates to the directory, where it does. */
	void setClientCredentials(X509Certificate clientCert, X509Certificate caCert, PrivateKey clientKey);
}
