package com.solrator.toolkit.ssl;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.security.ssl.ChainVerifier;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Trusts a TLS server whose certificate validates to the root of a certificate store (a user's, or a
 * CertVerifier's), rather than to the JDK's trust anchors.
 */
public class EntrustChainVerifier extends ChainVerifier {

	private final ValidationInfo store;
	private final iaik.x509.X509Certificate caCertificate;

	/** Trusts what validates to the root of the logged-in user. */
	public EntrustChainVerifier(User user) throws UserNotLoggedInException {
		this.store = user.getCertificateStore();
		this.caCertificate = null;
	}

	/**
	 * @param caCertificate a CA certificate that may have issued the server's certificate without being
	 *        known to the verifier (it is validated itself then); null if none
	 */
	public EntrustChainVerifier(CertVerifier verifier, iaik.x509.X509Certificate caCertificate) {
		this.store = verifier.getCertificateStore();
		this.caCertificate = caCertificate;
	}

	public boolean verifyChain(X509Certificate[] certificateChain) {
		// A missing or empty chain is refused without consulting the store.
		if (certificateChain == null || certificateChain.length == 0)
			return false;
		try {
			// Only the leaf certificate is used. It is re-encoded to get the IAIK type that verify
			// and the store need.
			iaik.x509.X509Certificate server = new iaik.x509.X509Certificate(certificateChain[0].getEncoded());
			// The given CA is tried only when its subject matches the leaf's issuer, and the CA
			// must still validate in the store.
			if (caCertificate != null && server.getIssuerDN().equals(caCertificate.getSubjectDN())) {
				try {
					server.verify(caCertificate.getPublicKey());
					server.checkValidity();
					// Success means the leaf's signature and validity period and the CA's own
					// chain have all been checked.
					store.validate(caCertificate);
					return true;
				} catch (GeneralSecurityException e) {
					// not issued by that CA: validated by the store
				}
			}
			// Any other leaf must validate directly against the store.
			store.validate(server);
			return true;
		} catch (CertificationException e) {
			// verifyChain declares no checked exceptions, so every failure becomes false.
			return false;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
