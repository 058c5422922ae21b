// Stand-in for the missing IAIK class iaik.x509.X509Certificate: an X.509 certificate parsed by the JDK
// CertificateFactory, with the issuer and subject as Name and the extensions as V3Extension objects.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.KeyUsage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;
import javax.security.auth.x500.X500Principal;

public class X509Certificate extends java.security.cert.X509Certificate {

	private final java.security.cert.X509Certificate cert;
	private final byte[] encoded;
	private X509Extensions extensions;

	/**
	 * Certificates here come only from an encoding and cannot be built or signed, unlike IAIK's
	 * class, which also has an empty constructor, setters and sign methods.
	 */
	public X509Certificate(byte[] encoding) throws CertificateException {
		this(new ByteArrayInputStream(encoding));
	}

	/** Reads one DER (or PEM) certificate from the stream. */
	public X509Certificate(InputStream in) throws CertificateException {
		cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		encoded = cert.getEncoded();
	}

	public byte[] toByteArray() {
		return encoded.clone();
	}

	public ASN1Object toASN1Object() throws CodingException {
		return DerCoder.decode(encoded);
	}

	private synchronized X509Extensions extensions() throws X509ExtensionInitException {
		if (extensions == null) {
			try {
				ASN1Object tbs = DerCoder.decode(encoded).getComponentAt(0);
				ASN1Object last = tbs.getComponentAt(tbs.countComponents() - 1);
				boolean has = last.getAsnType().getTagClass() == iaik.asn1.ASN.CONTEXT_SPECIFIC
						&& last.getAsnType().getTag() == 3;
				extensions = has ? new X509Extensions((ASN1Object) last.getValue()) : new X509Extensions();
			} catch (CodingException | X509ExtensionException e) {
				throw new X509ExtensionInitException("Cannot read the extensions: " + e.getMessage());
			}
		}
		return extensions;
	}

	/** The extension with this identifier as its V3Extension class, null if the certificate has none. */
	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		return extensions().getExtension(oid);
	}

	/** The key usage extension, null if absent or unreadable. */
	public KeyUsage getKeyUsageExtension() {
		try {
			return (KeyUsage) getExtension(KeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			return null;
		}
	}

	public boolean isSelfIssued() {
		return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
	}

	/** Issued by itself and verified with its own public key. */
	public boolean isSelfSigned() {
		if (!isSelfIssued())
			return false;
		try {
			cert.verify(cert.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Name getIssuerDN() {
		return name(cert.getIssuerX500Principal());
	}

	public Name getSubjectDN() {
		return name(cert.getSubjectX500Principal());
	}

	private static Name name(X500Principal p) {
		try {
			return new Name(p.getEncoded());
		} catch (CodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public X500Principal getIssuerX500Principal() {
		return cert.getIssuerX500Principal();
	}

	public X500Principal getSubjectX500Principal() {
		return cert.getSubjectX500Principal();
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return cert.getSignature();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return encoded.clone();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}

	public String toString() {
		return cert.toString();
	}
}
