/*
 * Builds a small EC certificate hierarchy with BouncyCastle, publishes one CA certificate and its
 * CRL in an in-memory LDAP server, and checks that CertVerifier builds chains through two kinds of
 * CA: ones registered in the shared CertificateGraph and one found only in the directory. It also
 * checks that expired, wrongly signed, revoked and path-length-breaking certificates are refused.
 * The test adds Known CA and Sub CA to the process-wide CertificateGraph and never removes them,
 * so later tests in the same JVM still see them.
 */
package com.solrator.toolkit.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import iaik.x509.X509Certificate;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertVerifierTest {

	/**
	 * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long day = 86400000L;
	/**
	 * Static and incremented per certificate, so every certificate in a run gets its own serial
	 * (1, 2, 3, ...); the CRL lists revoked by serial, and a shared serial would also revoke
	 * dirUser, which has the same issuer.
	 */
	private static int serial = 1;

	private static X500Name name(String rfc2253) {
		// Parses the RFC 2253 string with the JDK's X500Principal and rewraps its DER encoding as
		// a BouncyCastle X500Name, so the same string always yields the same encoding in issuer
		// and subject fields.
		return X500Name.getInstance(new X500Principal(rfc2253).getEncoded());
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		// 256-bit EC keys, which the SHA256withECDSA signer used for certificates and the CRL
		// requires.
		g.initialize(256);
		return g.generateKeyPair();
	}

	private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys,
			boolean ca, long notAfter) throws Exception {
		// notBefore is two days in the past, so every certificate is already valid; notAfter comes
		// from the caller, and a past value produces the expired certificate.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name(issuer),
				BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - 2 * day), new Date(notAfter),
				name(subject), subjectKeys.getPublic());
		if (ca) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(0)); // no CA below it
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate());
		// Re-parses the BouncyCastle encoding into the IAIK X509Certificate type that CertVerifier
		// and CertificateGraph take.
		return new X509Certificate(b.build(signer).getEncoded());
	}

	@Test
	void validatesThroughKnownAndPublishedCasAndRefusesBadCertificates() throws Exception {
		long later = System.currentTimeMillis() + 30 * day;
		KeyPair rootKeys = keys(), otherRootKeys = keys(), caKeys = keys(), dirCaKeys = keys(), userKeys = keys();
		X509Certificate root = cert("CN=Root,O=Test", rootKeys, "CN=Root,O=Test", rootKeys, true, later);
		X509Certificate knownCa = cert("CN=Known CA,O=Test", caKeys, "CN=Root,O=Test", rootKeys, true, later);
		X509Certificate dirCa = cert("CN=Directory CA,O=Test", dirCaKeys, "CN=Root,O=Test", rootKeys, true, later);
		X509Certificate user = cert("CN=User,O=Test", userKeys, "CN=Known CA,O=Test", caKeys, false, later);
		X509Certificate dirUser = cert("CN=User 2,O=Test", userKeys, "CN=Directory CA,O=Test", dirCaKeys, false, later);
		X509Certificate expired = cert("CN=Old,O=Test", userKeys, "CN=Known CA,O=Test", caKeys, false,
				System.currentTimeMillis() - day);
		X509Certificate subCa = cert("CN=Sub CA,O=Test", dirCaKeys, "CN=Known CA,O=Test", caKeys, true, later);
		X509Certificate subUser = cert("CN=User 3,O=Test", userKeys, "CN=Sub CA,O=Test", dirCaKeys, false, later);
		// Names Root as issuer but is signed with an unrelated key, so its signature cannot be
		// checked against root's public key.
		X509Certificate forged = cert("CN=Forged,O=Test", userKeys, "CN=Root,O=Test", otherRootKeys, false, later);
		X509Certificate revoked = cert("CN=Revoked,O=Test", userKeys, "CN=Directory CA,O=Test", dirCaKeys, false, later);
		// CRL issued under Directory CA's name and signed with its key; reason code 1 is
		// keyCompromise.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(name("CN=Directory CA,O=Test"), new Date());
		crl.addCRLEntry(revoked.getSerialNumber(), new Date(), 1);
		byte[] crlBytes = crl.build(new JcaContentSignerBuilder("SHA256withECDSA").build(dirCaKeys.getPrivate())).getEncoded();

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("O=Test");
		// Turns off schema checking, so entries and attributes are added without validation
		// against a schema.
		config.setSchema(null);
		// Port 0 lets the system choose a free port on loopback; getListenPort reads it back for
		// the client.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.startListening();
		try {
			// The base entry must exist before any entry beneath it can be added.
			server.add(new Entry("O=Test", new com.unboundid.ldap.sdk.Attribute("objectClass", "organization")));
			// dirCa is never added to CertificateGraph, so it can only be found through this
			// entry, which is named by its subject DN and carries its CRL.
			Entry caEntry = new Entry(dirCa.getSubjectDN().getRFC2253String());
			caEntry.addAttribute("objectClass", "certificationAuthority");
			caEntry.addAttribute("cACertificate", dirCa.getEncoded());
			caEntry.addAttribute("certificateRevocationList", crlBytes);
			server.add(caEntry);

			CertificateGraph.Graph().addCertificate(knownCa);
			CertificateGraph.Graph().addCertificate(subCa);
			// Root is the trust anchor, the directory client points at the in-memory server, and
			// the third argument is null.
			CertVerifier verifier = new CertVerifier(root, new JNDIDirectory("127.0.0.1", server.getListenPort()), null);
			// The chain comes back with the trust anchor first and the validated certificate last.
			assertArrayEquals(new X509Certificate[] { root, knownCa, user }, verifier.validate(user));
			// Validating through the certificate store directly still finds dirCa, which is known
			// only from the directory.
			assertArrayEquals(new X509Certificate[] { root, dirCa, dirUser },
					verifier.getCertificateStore().validate(dirUser));
			assertThrows(CertificationException.class, () -> verifier.validate(expired));
			assertThrows(CertificationException.class, () -> verifier.validate(forged));
			// revoked is correctly signed and within its validity period, so only the directory
			// CRL can reject it; that rejection shows up as the distinct RevocationException.
			assertThrows(RevocationException.class, () -> verifier.validate(revoked));
			assertThrows(CertificationException.class, () -> verifier.validate(subUser)); // Known CA's path length
		} finally {
			// true also closes connections that are still open.
			server.shutDown(true);
		}
	}
}
