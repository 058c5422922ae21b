// Stand-in for the missing IAIK class iaik.pkcs.pkcs7.IssuerAndSerialNumber: a certificate named by its issuer
// and serial number (BouncyCastle X500Name compares the names); as an iaik.cms.KeyIdentifier it names the
// certificate's key.
package iaik.pkcs.pkcs7;

import iaik.cms.KeyIdentifier;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber implements KeyIdentifier {

	private final X500Name issuer;
	private final BigInteger serial;
	final X509Certificate certificate; // null when read from a message

	public IssuerAndSerialNumber(X509Certificate cert) {
		certificate = cert;
		issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
		serial = cert.getSerialNumber();
	}

	IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber ias) {
		certificate = null;
		issuer = ias.getName();
		serial = ias.getSerialNumber().getValue();
	}

	/** True if the certificate is the one named here. */
	public boolean isIssuerOf(X509Certificate cert) {
		return serial.equals(cert.getSerialNumber())
				&& issuer.equals(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()));
	}

	public boolean equals(Object o) {
		return o instanceof IssuerAndSerialNumber && serial.equals(((IssuerAndSerialNumber) o).serial)
				&& issuer.equals(((IssuerAndSerialNumber) o).issuer);
	}

	org.bouncycastle.asn1.cms.IssuerAndSerialNumber toBC() {
		return new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(issuer, serial);
	}
}
