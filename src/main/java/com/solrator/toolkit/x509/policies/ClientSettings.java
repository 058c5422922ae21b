package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustClientInfo;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;
import java.security.cert.CertificateException;

/**
 * The client policy settings a user's Security Manager gives (the EntrustClientInfo of a general
 * response). Settings that are not given are false or 0. Invalid until set; init copies other settings
 * in, clear makes them invalid again.
 */
public class ClientSettings {

	private EntrustClientInfo info;

	public ClientSettings() {
	}

	public ClientSettings(EntrustClientInfo info) {
		this.info = info;
	}

	public void init(ClientSettings settings) {
		info = settings.info;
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
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((BigInteger) v).intValue();
	}

	public PasswordRuleTester getPasswordRuleTester() throws CertificateException {
		if (info == null)
			throw new CertificateException("The client policy settings are not available");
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
