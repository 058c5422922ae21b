/*
 * Round-trips XML and binary data through the toolkit's Encryptor and Decryptor: key transport to
 * RSA certificates, symmetric key encryption keys, two recipients, a standalone ReferenceList, a
 * file CipherReference, and decryption as a transform inside an IXSIL signature. setUp initialises
 * XMLEInit, Apache XML Security and the providers once, signs the certificates of two recipients
 * with one CA key, and logs each recipient in from an in-memory PKCS#12 store. Most tests encrypt
 * DOC, serialise it, check that the plaintext is gone and compare the decryption with original().
 * Apache XML Security also decrypts one output as a cross-check.
 */
package com.solrator.toolkit.xencrypt.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.xencrypt.algorithms.KeyWrapAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.KeyWrapAlgorithmFactory;
import com.solrator.toolkit.xencrypt.exceptions.DecryptorException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplEnvelopedSignature;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.Verifier;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.encryption.XMLCipher;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLEncryptionTest {

	/**
	 * Algorithm names are appended to this, for example XENC + "aes256-cbc".
	 */
	static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

	/**
	 * Element a (Id a1) holds the text secret and element c (Id c1) holds the text open; tests
	 * search the output for ">secret<" and ">open<" to see whether these were encrypted.
	 */
	static final String DOC = "<doc><a Id=\"a1\"><b>secret</b> text</a><c Id=\"c1\">open</c></doc>";

	static XMLEInit init;

	static KeyPair caKeys, aliceKeys, bobKeys;

	static X509Certificate ca, alice, bob;

	static User aliceUser, bobUser;

	@BeforeAll
	static void setUp() throws Exception {
		init = new XMLEInit(new URI("init.properties"));
		org.apache.xml.security.Init.init();
		Initializer.getInstance().setProviders(1);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// caKeys must exist before any certificate() call, and ca must exist before user(), which
		// puts ca in each chain.
		caKeys = generator.generateKeyPair();
		aliceKeys = generator.generateKeyPair();
		bobKeys = generator.generateKeyPair();
		ca = certificate("CN=XMLE CA", caKeys);
		alice = certificate("CN=Alice", aliceKeys);
		bob = certificate("CN=Bob", bobKeys);
		aliceUser = user(aliceKeys, alice);
		bobUser = user(bobKeys, bob);
	}

	/**
	 * Every certificate names CN=XMLE CA as issuer and is signed with caKeys, the CA's own
	 * included; a nanoTime serial keeps serials apart, validity is one day (86400000 ms), and the
	 * encoded bytes are reparsed as an IAIK certificate.
	 */
	static X509Certificate certificate(String name, KeyPair keys) throws Exception {
		Date now = new Date();
		return new X509Certificate(new JcaX509v3CertificateBuilder(new X500Name("CN=XMLE CA"), BigInteger.valueOf(System.nanoTime()),
				now, new Date(now.getTime() + 86400000L), new X500Name(name), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
	}

	/** The recipient logged in from PKCS#12. */
	static User user(KeyPair keys, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain is the recipient's certificate followed by ca; "pw" protects both the key and
		// the store and is also the login password.
		ks.setKeyEntry("key", keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] { cert, ca });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "pw".toCharArray());
		User user = new User();
		user.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer("pw"));
		return user;
	}

	static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	static String serialize(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DOMUtils.serializeDocument(doc, out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * DOC is parsed and serialised the same way as the results, so string equality compares
	 * content rather than formatting.
	 */
	static String original() throws Exception {
		return serialize(DOMUtils.createDocumentFromXMLInstance(stream(DOC), null, 1, null, null));
	}

	/**
	 * Returns the first element with that tag name in the handler's working document, in document
	 * order.
	 */
	static Element element(EncryptionHandler handler, String name) {
		return (Element) handler.getDocument().getElementsByTagName(name).item(0);
	}

	/** Decrypts the whole document with the user's key, or with the key encryption key named "kek". */
	static String decrypt(String xml, User user, SecretKey kek) throws Exception {
		// Each call registers both the user and a key encryption key named "kek"; callers pass
		// null for whichever one they do not use.
		Decryptor decryptor = new Decryptor(init, stream(xml));
		decryptor.addUser(user);
		decryptor.addKeyEncryptionkey("kek".getBytes(), kek);
		decryptor.decrypt();
		return serialize(decryptor.toDocument());
	}

	@Test
	void encryptElementAndContentForACertificate() throws Exception {
		// Each key transport is paired with a symmetric cipher and run in both element and content
		// mode, which gives four cases.
		String[][] algorithms = { { "rsa-oaep-mgf1p", "aes256-cbc" }, { "rsa-1_5", "tripledes-cbc" } };
		for (String[] algorithm : algorithms) {
			for (boolean content : new boolean[] { false, true }) {
				Encryptor encryptor = new Encryptor(init, stream(DOC));
				encryptor.setEncryptedKeyAlgorithm(XENC + algorithm[0]);
				encryptor.setSymmetricAlgorithm(XENC + algorithm[1]);
				Element a = element(encryptor, "a");
				// The recipient certificate is bound to element a before that element is
				// encrypted.
				encryptor.setRecipient(a, alice);
				if (content) {
					// Each encrypt call is followed by its matching update before the document is
					// taken.
					encryptor.encryptContent(a);
					encryptor.updateContent(a);
				} else {
					encryptor.encryptElement(a);
					encryptor.updateElement(a);
				}
				String xml = serialize(encryptor.toDocument());
				assertFalse(xml.contains(">secret<"));
				// The message names the algorithm and the mode, so a failure shows which of the
				// four cases broke.
				assertEquals(original(), decrypt(xml, aliceUser, null), algorithm[0] + " " + content);

				Document doc = DOMUtils.createDocumentFromXMLInstance(stream(xml), null, 1, null, null);
				XMLCipher cipher = XMLCipher.getInstance();
				// No key is given at init; the KEK is alice's RSA private key, which unwraps the
				// EncryptedKey of the first EncryptedData found.
				cipher.init(XMLCipher.DECRYPT_MODE, null);
				cipher.setKEK(aliceKeys.getPrivate());
				cipher.doFinal(doc, (Element) doc.getElementsByTagNameNS(XENC, "EncryptedData").item(0));
				assertEquals(original(), serialize(doc), "Santuario " + algorithm[0] + " " + content);

				// bob is not a recipient, so decrypting with his user must fail.
				assertThrows(DecryptorException.class, () -> decrypt(xml, bobUser, null));
			}
		}
	}

	@Test
	void aCipherReferenceToALocalFileIsNotRead(@TempDir java.nio.file.Path dir) throws Exception {
		Encryptor encryptor = new Encryptor(init, stream(DOC));
		Element a = element(encryptor, "a");
		encryptor.setRecipient(a, alice);
		java.nio.file.Path file = dir.resolve("cipher.bin");
		// The Id ed1 lets getCipherText fetch the cipher text later.
		encryptor.setEncryptedDataId(a, "ed1");
		encryptor.setCipherURI(a, file.toUri().toString());
		encryptor.encryptElement(a);
		encryptor.updateElement(a);
		// The file really holds the cipher text, so a remaining CipherReference means the
		// decryptor did not read it, not that it could not find it.
		java.nio.file.Files.write(file, encryptor.getCipherText("ed1"));
		String xml = serialize(encryptor.toDocument());
		// an unread CipherReference leaves its EncryptedData in place
		assertTrue(decrypt(xml, aliceUser, null).contains("xenc:CipherReference"));
	}

	@Test
	void keyEncryptionKeys() throws Exception {
		// A known-answer check of kw-aes128 with a fixed key and a 16-byte input; the wrapped
		// output is 8 bytes longer, 24 bytes.
		KeyWrapAlgorithm wrap = KeyWrapAlgorithmFactory.createFactory().createKeyWrapAlgorithm(new URI(XENC + "kw-aes128"));
		HexFormat hex = HexFormat.of();
		wrap.setSecretKey(new SecretKeySpec(hex.parseHex("00CF3BA3E3CC6CC2887CA4115725F521"), "AES"));
		wrap.initEncrypt();
		assertArrayEquals(hex.parseHex("1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5"),
				wrap.encrypt(hex.parseHex("00112233445566778899AABBCCDDEEFF")));

		// Each KEK size is paired with a different content cipher, so key wrapping and data
		// encryption are chosen separately.
		Object[][] keks = { { "AES", 128, "aes256-cbc" }, { "AES", 256, "aes128-cbc" }, { "DESede", 168, "tripledes-cbc" } };
		for (Object[] k : keks) {
			KeyGenerator generator = KeyGenerator.getInstance((String) k[0]);
			generator.init((Integer) k[1]);
			SecretKey kek = generator.generateKey();
			Encryptor encryptor = new Encryptor(init, stream(DOC));
			encryptor.setSymmetricAlgorithm(XENC + k[2]);
			// The name "kek" matches the one decrypt registers, which lets the decryptor pair the
			// EncryptedKey with its key.
			encryptor.setKeyEncryptionKey(element(encryptor, "a"), kek, "kek".getBytes());
			encryptor.encrypt();
			String xml = serialize(encryptor.toDocument());
			assertFalse(xml.contains(">secret<"));
			assertEquals(original(), decrypt(xml, null, kek), k[0] + " " + k[1]);
			// A fresh key of the same type under the same name must fail.
			assertThrows(DecryptorException.class, () -> decrypt(xml, null, generator.generateKey()));
		}
	}

	@Test
	void binaryData() throws Exception {
		byte[] data = new byte[1000];
		// The fixed seed gives the same 1000 bytes on every run.
		new java.util.Random(1).nextBytes(data);
		Encryptor encryptor = new Encryptor(init);
		InputStream in = new ByteArrayInputStream(data);
		// The recipient is bound to the stream object itself, and encryptBinary is then given that
		// same object.
		encryptor.setRecipient(in, alice);
		Element encrypted = encryptor.encryptBinary(in);
		Decryptor decryptor = new Decryptor(init);
		decryptor.addUser(aliceUser);
		assertArrayEquals(data, decryptor.decryptBinary(encrypted));
	}

	@Test
	void elementSetForTwoRecipients() throws Exception {
		Encryptor encryptor = new Encryptor(init, stream(DOC));
		// The set collects a and c and two certificates, and one encrypt covers both elements for
		// both recipients.
		EncryptedElementSet set = new EncryptedElementSet(encryptor);
		set.addElement(element(encryptor, "a"));
		set.addElement(element(encryptor, "c"));
		set.addRecipient(alice);
		set.addRecipient(bob);
		set.encrypt();
		String xml = serialize(encryptor.toDocument());
		assertFalse(xml.contains(">secret<") || xml.contains(">open<"));
		// One recipient per added certificate.
		assertEquals(2, new Decryptor(init, stream(xml)).getRecipients().size());
		assertEquals(original(), decrypt(xml, aliceUser, null));
		assertEquals(original(), decrypt(xml, bobUser, null));
	}

	@Test
	void standaloneReferenceList() throws Exception {
		Encryptor encryptor = new Encryptor(init, stream(DOC));
		encryptor.setRecipient("a1", alice);
		encryptor.encrypt();
		Document doc = encryptor.toDocument();
		// Builds a ReferenceList with one DataReference to "#" plus the EncryptedData's Id and
		// appends it to the root, outside any EncryptedKey; decryption must still follow it.
		Element list = doc.createElementNS(XENC, "xenc:ReferenceList");
		Element ref = (Element) list.appendChild(doc.createElementNS(XENC, "xenc:DataReference"));
		ref.setAttribute("URI", "#" + element(encryptor, "xenc:EncryptedData").getAttribute("Id"));
		doc.getDocumentElement().appendChild(list);
		assertTrue(decrypt(serialize(doc), aliceUser, null).contains("<b>secret</b>"));
	}

	@Test
	void decryptThenVerify() throws Exception {
		// a is encrypted before signing, so the signature covers its cipher text (Except)
		Encryptor encryptor = new Encryptor(init, stream(DOC));
		encryptor.setRecipient("a1", alice);
		encryptor.encrypt();
		Document doc = encryptor.toDocument();
		// Bob signs the whole document (URI "") and puts his public key in a KeyValue; the
		// enveloped transform comes first and the decryption transform sits at index 1.
		Signer signer = new Signer(doc, null, doc.getDocumentElement());
		SignerSignature signature = signer.getSignature();
		SignatureAlgorithmImplRSA rsa = new SignatureAlgorithmImplRSA();
		rsa.setSignerKey(bobKeys.getPrivate());
		signature.getSignerSignedInfo().setCanonicalizationAlgorithm(new TransformImplCanonicalXML());
		signature.getSignerSignedInfo().setSignatureAlgorithm(rsa);
		KeyManagerImpl keyManager = new KeyManagerImpl(doc);
		KeyProviderImplKeyValue keyValue = new KeyProviderImplKeyValue(doc);
		keyValue.setVerifierKey(bobKeys.getPublic());
		keyManager.addKeyProvider(keyValue);
		signature.setKeyManager(keyManager);
		SignerReference reference = signature.getSignerSignedInfo().createReference();
		reference.setURI(new URI(""));
		reference.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
		signature.getSignerSignedInfo().addReference(reference);
		reference.insertTransformAt(new TransformImplEnvelopedSignature(), 0);
		reference.insertTransformAt(new TransformImplDecryption(), 1);
		signature.sign();

		// c is encrypted after signing
		Encryptor after = new Encryptor(init, stream(serialize(doc)));
		after.setRecipient("c1", alice);
		after.encrypt();
		String xml = serialize(after.toDocument());
		assertFalse(xml.contains(">secret<") || xml.contains(">open<"));

		Verifier verifier = new Verifier(stream(xml), null, null, null);
		// The verifier rebuilds the transforms from the XML, so the decryption transform at index
		// 1 is fetched and given the initialiser and alice before verify.
		TransformImplDecryption decryption = (TransformImplDecryption) verifier.getSignature().getVerifierSignedInfo()
				.getVerifierReferences()[0].getTransforms()[1];
		decryption.setInitializer(init);
		decryption.setUser(aliceUser);
		verifier.getSignature().verify();
	}
}
