package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustClientInfo;
import com.solrator.toolkit.exceptions.CertificationRootException;

import iaik.asn1.ASN1Object;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.cert.CertificateException;

/**
 * The client policy settings a user's Security Manager gives (the EntrustClientInfo of a general
 * response). Settings that are not given are false or 0. Invalid until set; init copies other settings
 * in, clear makes them invalid again. A user's settings also hold the certificates of the user's CA and
 * root; the settings a session gave are kept in the user's policy cache, from which the settings of a
 * later login of that user are made.
 */
public class ClientSettings {

	/**
	 * Null means no settings: the object is invalid and every setting reads as 0 or false.
	 */
	private EntrustClientInfo info;
	private X509Certificate caCertificate;
	private X509Certificate rootCaCertificate;

	public ClientSettings() {
	}

	public ClientSettings(EntrustClientInfo info) {
		this.info = info;
	}

	/**
	 * The settings cached for the user, invalid if there are none, for the user's CA and root.
	 *
	 * @param verification the user's verification certificate (the settings do not depend on it)
	 * @throws CertificationRootException if the root CA certificate given is not self-signed
	 */
	public ClientSettings(User user, X509Certificate ca, X509Certificate verification, X509Certificate root)
			throws CertificationRootException {
		// A null root is accepted, which is the case of a CA that is its own root.
		if (root != null && !root.isSelfSigned())
			throw new CertificationRootException("The root CA certificate '" + root.getSubjectDN() + "' is not self-signed");
		// The cache is keyed by this class. Only the settings are taken from it; the CA and root
		// certificates always come from the arguments.
		ClientSettings cached = (ClientSettings) user.getPolicyCertCache().get(ClientSettings.class);
		if (cached != null)
			info = cached.info;
		caCertificate = ca;
		rootCaCertificate = root;
	}

	/** Takes the settings of the other; its CA and root certificates where it has them. */
	public void init(ClientSettings settings) {
		// The settings are taken even when null, so an invalid other makes this one invalid. The
		// certificates are kept when the other has none.
		info = settings.info;
		if (settings.caCertificate != null)
			caCertificate = settings.caCertificate;
		if (settings.rootCaCertificate != null)
			rootCaCertificate = settings.rootCaCertificate;
	}

	/** Keeps these settings as the ones of the user's later logins. */
	public void updateUserPolicyCertCache(User user) {
		// Invalid settings are not cached and leave an earlier entry in place. The cache holds
		// this object itself, so a later clear or init of it changes what later logins get.
		if (info != null)
			user.getPolicyCertCache().put(ClientSettings.class, this);
	}

	/** The certificate of the user's CA these settings are for (the settings are not read again). */
	public X509Certificate getCaCertificate(boolean refresh) {
		return caCertificate;
	}

	/** The root CA certificate these settings are for, null if the CA is the root. */
	public X509Certificate getRootCaCertificate(boolean refresh) {
		return rootCaCertificate;
	}

	public boolean isValid() {
		return info != null;
	}

	public void clear() {
		info = null;
	}

	/** The value of a setting given as a BOOLEAN or INTEGER, 0 (false) if it is not given. */
	static int number(EntrustClientInfo info, String name) {
		ASN1Object value = info == null ? null : info.getSetting(name);
		if (value == null)
			return 0;
		Object v = value.getValue();
		// An INTEGER beyond the int range keeps only its low 32 bits.
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((BigInteger) v).intValue();
	}

	/** The password rules; without settings, those of settings that give none (PasswordRuleTester). */
	public PasswordRuleTester getPasswordRuleTester() throws CertificateException {
		// A new tester on each call, so it reflects the settings held now.
		return new PasswordRuleTester(info);
	}

	public boolean getAllowServerLogin() {
		return number(info, "AllowServerLogin") != 0;
	}

	public boolean isFeatureV2Profile() {
		return number(info, "FeatureV2Profile") != 0;
	}

	public boolean getPublicTokenCerts() {
		return number(info, "PublicTokenCerts") != 0;
	}

	public boolean getProtectKeyTransfer() {
		return number(info, "ProtectKeyTransfer") != 0;
	}

	public boolean getPermitP12Export() {
		return number(info, "PermitP12Export") != 0;
	}

	public int getPKCS12ExportMinimumHashCount() {
		return number(info, "P12ExportMinimumHashCount");
	}

	public boolean getPermitPAB() {
		return number(info, "PermitPAB") != 0;
	}
}
