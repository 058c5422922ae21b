/*
 * Checks Trustmanager against two unrelated roots. The user logs in from a PKCS#12 file whose
 * certificate is under one root, and a second root issues a look-alike certificate with the same
 * subject. One test queries the Trustmanager directly for trust and for certificate lookup by key
 * identifier and by issuer and serial. The other signs XML documents with enveloped signatures
 * carrying X509Data, then verifies them through the Trustmanager that the XML library is
 * configured with, after loading it with the user.
 */
package com.solrator.toolkit;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplEnvelopedSignature;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.Verifier;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.exceptions.X509TrustManagerException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class TrustmanagerTest {

	static X509Certificate root, userCert, otherRoot, otherCert;
	static KeyPair otherKeys;
	static User user;

	/** A certificate; an end entity's carries a subject key identifier. */
	static X509Certificate cert(String subject, String issuer, KeyPair keys, KeyPair issuerKeys, boolean isCa) throws Exception {
		// The serial comes from System.nanoTime, so certificates stay apart; basicConstraints is
		// always critical, and a subject key identifier is added only for end entities, computed
		// the way the first test computes it later.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), keys.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
		if (!isCa)
			b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
		return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())).getEncoded());
	}

	/** A user logged in from a PKCS#12 file under one root, and a certificate under another root. */
	@BeforeAll
	static void setUp() throws Exception {
		// The XML library is initialised from init.properties first; verify below relies on the
		// key manager it configures.
		IXSILInit.init(new URI("init.properties"));
		Initializer.getInstance().setProviders(1);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair rootKeys = g.generateKeyPair(), userKeys = g.generateKeyPair(), otherRootKeys = g.generateKeyPair();
		otherKeys = g.generateKeyPair();
		root = cert("CN=G3 Root,O=Test", "CN=G3 Root,O=Test", rootKeys, rootKeys, true);
		userCert = cert("CN=G3 User,O=Test", "CN=G3 Root,O=Test", userKeys, rootKeys, false);
		otherRoot = cert("CN=G3 Other Root,O=Test", "CN=G3 Other Root,O=Test", otherRootKeys, otherRootKeys, true);
		// Same subject as userCert but another key and issuer, so only the chain tells the two
		// apart.
		otherCert = cert("CN=G3 User,O=Test", "CN=G3 Other Root,O=Test", otherKeys, otherRootKeys, false);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The entry's chain is userCert followed by root.
		ks.setKeyEntry("user", userKeys.getPrivate(), "Passw0rd-1".toCharArray(), new java.security.cert.Certificate[] { userCert, root });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "Passw0rd-1".toCharArray());
		user = new User();
		user.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer("Passw0rd-1"));
	}

	@Test
	void trustsTheUsersChainAndFindsItsCertificate() throws Exception {
		Trustmanager trustmanager = new Trustmanager();
		// Loaded with the logged-in user before any query.
		trustmanager.load(user);
		// a CA certificate without a subject key identifier is searched before the user's
		trustmanager.putCertificates(new X509Certificate[] { otherRoot });
		// Both the user's certificate and its root count as trusted.
		assertTrue(trustmanager.isTrusted(userCert));
		assertTrue(trustmanager.isTrusted(root));
		// For an untrusted chain isTrusted throws instead of returning false, even though
		// otherRoot was put in.
		assertThrows(X509TrustManagerException.class, () -> trustmanager.isTrusted(otherCert));
		// Computed the same way as in cert, so it equals the identifier stored in userCert.
		byte[] ski = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(userCert.getPublicKey()).getKeyIdentifier();
		assertEquals(userCert, trustmanager.getCertificate(ski));
		// Lookup by issuer, which is root's subject, and by serial number.
		assertEquals(userCert, trustmanager.getCertificate(root.getSubjectX500Principal(), userCert.getSerialNumber()));
	}

	/** An enveloped signature with the certificate as X509Data key info. */
	static String sign(PrivateKey key, X509Certificate cert) throws Exception {
		Document doc = DOMUtils.createDocumentFromXMLInstance(
				new ByteArrayInputStream("<doc><a>data</a></doc>".getBytes(StandardCharsets.UTF_8)), null, 1, null, null);
		// The document's root element is the parent of the signature, which makes the signature
		// enveloped.
		Signer signer = new Signer(doc, null, doc.getDocumentElement());
		SignerSignature signature = signer.getSignature();
		SignatureAlgorithmImplRSA rsa = new SignatureAlgorithmImplRSA();
		rsa.setSignerKey(key);
		signature.getSignerSignedInfo().setCanonicalizationAlgorithm(new TransformImplCanonicalXML());
		signature.getSignerSignedInfo().setSignatureAlgorithm(rsa);
		KeyManagerImpl keyManager = new KeyManagerImpl(doc);
		KeyProviderImplX509Data x509Data = new KeyProviderImplX509Data(doc);
		// The signer's certificate goes into KeyInfo as X509Data, which verify reads back.
		x509Data.setCertificates(new X509Certificate[] { cert });
		keyManager.addKeyProvider(x509Data);
		signature.setKeyManager(keyManager);
		SignerReference reference = signature.getSignerSignedInfo().createReference();
		// The empty URI refers to the whole document; the enveloped-signature transform at
		// position 0 removes the signature element before digesting, or its own value would change
		// the digest.
		reference.setURI(new URI(""));
		reference.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
		signature.getSignerSignedInfo().addReference(reference);
		reference.insertTransformAt(new TransformImplEnvelopedSignature(), 0);
		signature.sign();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DOMUtils.serializeDocument(doc, out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Verifies with the Trustmanager of keymanager.properties loaded with the user. */
	static void verify(String xml) throws Exception {
		Verifier verifier = new Verifier(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, null, null);
		// The first key provider is taken as the X509Data provider and its trust manager is cast
		// to Trustmanager; any other configuration makes these casts throw ClassCastException.
		KeyProviderImplX509Data x509Data = (KeyProviderImplX509Data) verifier.getSignature().getKeyManager().getKeyProviders()[0];
		((Trustmanager) x509Data.getX509TrustManager()).load(user);
		verifier.getSignature().verify();
	}

	@Test
	void xmlSignatureWithX509DataVerifiesOnlyUnderTheUsersRoot() throws Exception {
		// Signs with the user's signing key and attaches the user's verification certificate.
		String xml = sign(user.getSigningKey(), user.getVerificationCertificate());
		verify(xml);
		// without the certificate the Trustmanager finds it by issuer and serial number
		verify(xml.replaceAll("<ds:X509Certificate>[^<]*</ds:X509Certificate>", ""));
		// A signature made with the other root's certificate fails with message id Signature.08;
		// the check is on the id, not the text.
		assertEquals("Signature.08",
				assertThrows(SignatureException.class, () -> verify(sign(otherKeys.getPrivate(), otherCert))).getMessageId());
	}
}
