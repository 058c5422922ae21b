/*
 * Checks PKCS7EncodeStream output by decoding it with Bouncy Castle's CMS classes instead of the
 * toolkit's own. A one-time setup builds a CA, the user's signing and encryption certificates, two
 * recipients and a stranger from another CA. It stores the user's keys in an in-memory PKCS#12
 * file and logs a User in from it, and every test shares that user and the static DATA. Each test
 * builds a stream for one mode, feeds it through write, which also closes it, and only then parses
 * the bytes. The last test drives the stream's internal buffer directly.
 */
package com.solrator.toolkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.util.SecureStringBuffer;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.misc.CAST5CBCParameters;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PKCS7EncodeStreamTest {

	private static final char[] PASSWORD = "Passw0rd-1".toCharArray();
	private static final byte[] DATA = new byte[70000]; // more than the 2048-byte buffer and 8192-byte reads
	private static KeyPair r1Keys, r2Keys;
	private static X509Certificate signCert, encCert, r1, r2, stranger;
	private static User user;
	/**
	 * Static and incremented for each certificate, so every certificate gets a distinct serial;
	 * recipients are found by issuer and serial, so r1 and the stranger, which share r1Keys, still
	 * differ.
	 */
	private static int serial = 1;

	/**
	 * Only a keyCertSign usage makes a CA, which then gets a critical basicConstraints with the CA
	 * flag set; every certificate gets a critical keyUsage, is valid from one day ago to one day
	 * ahead, and is signed with SHA256withRSA by issuerKey.
	 */
	private static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, int usage)
			throws Exception {
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial++),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L),
				new X500Name(subject), keys.getPublic());
		if (usage == KeyUsage.keyCertSign)
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		// Re-encoded into the toolkit's X509Certificate type, which the stream and CertificateSet
		// take.
		return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded());
	}

	@BeforeAll
	static void userLoggedInFromPkcs12() throws Exception {
		// Done first, so the toolkit's providers are in place before keys are generated and the
		// User logs in.
		Initializer.getInstance().setProviders(1);
		// Bouncy Castle is added only when absent; the "BC" provider is used below to decrypt.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		// Fills DATA with a varied pattern, e.g. index 37 gives (byte) 259 = 3, so lost,
		// duplicated or reordered bytes change the output.
		for (int i = 0; i < DATA.length; i++)
			DATA[i] = (byte) (i * 7);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair caKeys = g.generateKeyPair(), signKeys = g.generateKeyPair(), encKeys = g.generateKeyPair(),
				otherCaKeys = g.generateKeyPair();
		r1Keys = g.generateKeyPair();
		r2Keys = g.generateKeyPair();
		X509Certificate ca = cert("CN=CA,O=Test", caKeys, "CN=CA,O=Test", caKeys.getPrivate(), KeyUsage.keyCertSign);
		signCert = cert("CN=User,O=Test", signKeys, "CN=CA,O=Test", caKeys.getPrivate(), KeyUsage.digitalSignature);
		encCert = cert("CN=User,O=Test", encKeys, "CN=CA,O=Test", caKeys.getPrivate(), KeyUsage.keyEncipherment);
		r1 = cert("CN=Recipient 1,O=Test", r1Keys, "CN=CA,O=Test", caKeys.getPrivate(), KeyUsage.keyEncipherment);
		r2 = cert("CN=Recipient 2,O=Test", r2Keys, "CN=CA,O=Test", caKeys.getPrivate(), KeyUsage.keyEncipherment);
		// Made with r1Keys but issued by an unrelated CA, so it is refused for its chain, not for
		// its key.
		stranger = cert("CN=Stranger,O=Test", r1Keys, "CN=Other CA,O=Test", otherCaKeys.getPrivate(), KeyUsage.keyEncipherment);
		KeyStore p12 = KeyStore.getInstance("PKCS12", "SUN");
		p12.load(null, null);
		// Each key entry carries its certificate followed by ca, so both of the user's chains end
		// at ca.
		p12.setKeyEntry("signing", signKeys.getPrivate(), PASSWORD, new Certificate[] { signCert, ca });
		p12.setKeyEntry("encryption", encKeys.getPrivate(), PASSWORD, new Certificate[] { encCert, ca });
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		p12.store(file, PASSWORD);
		user = new User();
		// The reader consumes the stored bytes; the password is the one that protected the file.
		user.login(new PKCS12Reader(new ByteArrayInputStream(file.toByteArray())), new SecureStringBuffer(new String(PASSWORD)));
	}

	/** Writes DATA in single bytes and in one array, then closes. */
	private static void write(PKCS7EncodeStream stream) throws IOException {
		// The first 100 bytes go through write(int) and the other 69900 through write(byte[], int,
		// int), so both write paths are covered and their output must join in order.
		for (int i = 0; i < 100; i++)
			stream.write(DATA[i]);
		stream.write(DATA, 100, DATA.length - 100);
		// Closing completes the encoding; callers read their output streams only after this.
		stream.close();
	}

	private static CertificateSet set(X509Certificate... certs) throws Exception {
		CertificateSet set = new CertificateSet();
		for (X509Certificate c : certs)
			set.addElement(c);
		return set;
	}

	private static boolean verifies(CMSSignedData signed) throws Exception {
		// Takes the first signer only, so a structure without signers would throw
		// NoSuchElementException; the signer is checked against the user's signing certificate.
		return signed.getSignerInfos().getSigners().iterator().next()
				.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signCert));
	}

	@Test
	void signOnlyAndClearSign() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// SIGN_ONLY embeds the content, so the decoded signed content must equal DATA byte for
		// byte.
		PKCS7EncodeStream stream = new PKCS7EncodeStream(user, out, PKCS7EncodeStream.SIGN_ONLY);
		write(stream);
		CMSSignedData signed = new CMSSignedData(out.toByteArray());
		assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
		assertTrue(verifies(signed));
		// The stream's digest, read after close, must equal SHA-1 over all 70000 bytes.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), stream.getDigest());

		ByteArrayOutputStream copy = new ByteArrayOutputStream(), signature = new ByteArrayOutputStream();
		// The two-stream constructor writes the plain data to copy and a detached signature to
		// signature; the signature holds no content and verifies only once copy is supplied as the
		// content.
		write(new PKCS7EncodeStream(user, copy, signature));
		assertArrayEquals(DATA, copy.toByteArray());
		assertNull(new CMSSignedData(signature.toByteArray()).getSignedContent());
		assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(copy.toByteArray()), signature.toByteArray())));
	}

	@Test
	void exportCertificates() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PKCS7EncodeStream stream = new PKCS7EncodeStream(user, out, PKCS7EncodeStream.EXPORT_CERTIFICATES);
		// null means none of the certificates was refused.
		assertNull(stream.setIncludedCertificates(set(r1, r2)));
		write(stream);
		CMSSignedData certsOnly = new CMSSignedData(out.toByteArray());
		// The export is a SignedData without signers that carries r1 and r2 in the order they were
		// added.
		assertEquals(0, certsOnly.getSignerInfos().size());
		List<X509CertificateHolder> certs = new ArrayList<>(certsOnly.getCertificates().getMatches(null));
		assertEquals(List.of(new X509CertificateHolder(r1.getEncoded()), new X509CertificateHolder(r2.getEncoded())), certs);
	}

	@Test
	void encryptOnlyForTrustedRecipients() throws Exception {
		// Runs twice: once with the stream's defaults, then with triple DES and OAEP set
		// explicitly; the expected content and key-encryption OIDs differ between the two runs.
		for (boolean tripleDesOaep : new boolean[] { false, true }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PKCS7EncodeStream stream = new PKCS7EncodeStream(user, out, PKCS7EncodeStream.ENCRYPT_ONLY);
			CertificateSet certs = set(r1, stranger, r2);
			// the stranger's certificate does not validate to the user's CA: refused and returned; the
			// set keeps the recipients taken, the user's own encryption certificate first
			assertEquals(List.of(stranger), Collections.list(stream.setRecipients(certs).elements()));
			assertEquals(List.of(encCert, r1, r2), Collections.list(certs.elements()));
			if (tripleDesOaep) {
				stream.setEncryptionAlgorithm(AlgorithmID.des_EDE3_CBC);
				stream.setOAEPParams(new RSAOAEPParameterSpec());
			}
			write(stream);
			CMSEnvelopedData enveloped = new CMSEnvelopedData(out.toByteArray());
			assertEquals(tripleDesOaep ? "1.2.840.113549.3.7" : "1.2.840.113533.7.66.10", enveloped.getEncryptionAlgOID());
			// Three recipient infos: the user's own encryption certificate plus r1 and r2, with
			// the stranger left out.
			assertEquals(3, enveloped.getRecipientInfos().size());
			for (KeyPair keys : List.of(r1Keys, r2Keys)) {
				// The recipient id is built from the certificate's issuer and serial number; keys
				// == r1Keys compares references to choose the matching certificate.
				RecipientInformation recipient = enveloped.getRecipientInfos()
						.get(new JceKeyTransRecipientId(keys == r1Keys ? r1 : r2));
				assertEquals(tripleDesOaep ? "1.2.840.113549.1.1.7" : "1.2.840.113549.1.1.1", recipient.getKeyEncryptionAlgOID());
				// Each recipient must get back the full DATA with only its own private key.
				assertArrayEquals(DATA, recipient.getContent(new JceKeyTransEnvelopedRecipient(keys.getPrivate()).setProvider("BC")));
			}
		}
	}

	@Test
	void signAndEncrypt() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PKCS7EncodeStream stream = new PKCS7EncodeStream(user, out, PKCS7EncodeStream.SIGN_AND_ENCRYPT);
		// The loop below picks r1's entry by serial number and skips any other recipient info.
		stream.setRecipients(set(r1));
		write(stream);
		ContentInfo info = ContentInfo.getInstance(out.toByteArray());
		assertEquals("1.2.840.113549.1.7.4", info.getContentType().getId());
		// SignedAndEnvelopedData: version, recipientInfos, digestAlgorithms, encryptedContentInfo, [0] certificates, signerInfos
		ASN1Sequence sed = ASN1Sequence.getInstance(info.getContent());
		// Stays null when no entry matches r1; SecretKeySpec then throws and the test fails.
		byte[] key = null;
		for (Object o : ASN1Set.getInstance(sed.getObjectAt(1))) {
			KeyTransRecipientInfo kt = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(o).getInfo());
			if (IssuerAndSerialNumber.getInstance(kt.getRecipientIdentifier().getId()).getSerialNumber().hasValue(r1.getSerialNumber())) {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, r1Keys.getPrivate());
				// Unwraps the content-encryption key with r1's private key using PKCS#1 v1.5
				// padding.
				key = rsa.doFinal(kt.getEncryptedKey().getOctets());
			}
		}
		EncryptedContentInfo eci = EncryptedContentInfo.getInstance(sed.getObjectAt(3));
		AlgorithmIdentifier alg = eci.getContentEncryptionAlgorithm();
		assertEquals("1.2.840.113533.7.66.10", alg.getAlgorithm().getId()); // CAST5, the default
		// CBC with the IV taken from the algorithm parameters; PKCS5Padding removes the padding.
		Cipher cipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "CAST5"),
				new IvParameterSpec(CAST5CBCParameters.getInstance(alg.getParameters()).getIV()));
		assertArrayEquals(DATA, cipher.doFinal(eci.getEncryptedContent().getOctets()));

		// the signature value is encrypted with the content-encryption key (PKCS #7, 11.2)
		SignerInfo s = SignerInfo.getInstance(ASN1Set.getInstance(sed.getObjectAt(5)).getObjectAt(0));
		SignerInfo plain = new SignerInfo(s.getSID(), s.getDigestAlgorithm(), s.getAuthenticatedAttributes(),
				s.getDigestEncryptionAlgorithm(), new DEROctetString(cipher.doFinal(s.getEncryptedDigest().getOctets())), null);
		// Rebuilds a plain SignedData: digest algorithms from element 2, an empty data content,
		// certificates from the implicitly tagged element 4 (false means not explicit), no CRLs
		// and the decrypted signer; DATA is then supplied as detached content.
		SignedData signed = new SignedData(ASN1Set.getInstance(sed.getObjectAt(2)), new ContentInfo(CMSObjectIdentifiers.data, null),
				ASN1Set.getInstance((ASN1TaggedObject) sed.getObjectAt(4), false), null, new DERSet(plain));
		assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(DATA), new ContentInfo(CMSObjectIdentifiers.signedData, signed))));
	}

	@Test
	void writerStopsWhenTheEncoderFailedWithAFullBuffer() throws Exception {
		PKCS7EncodeStream.ConsumerInputStream buffer =
				new PKCS7EncodeStream(user, new ByteArrayOutputStream(), PKCS7EncodeStream.SIGN_ONLY).new ConsumerInputStream(2);
		buffer.write(1); // full: one slot stays empty
		buffer.close(); // as the encoder does when it fails
		buffer.setException(new IOException("encoder failed"));
		// A write to the full buffer would wait for space; the preemptive 5-second timeout turns a
		// hang into a failure, and the write must instead rethrow the exception set above.
		IOException e = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IOException.class, () -> buffer.write(2)));
		assertEquals("encoder failed", e.getMessage());
	}
}
