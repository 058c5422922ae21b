/*
 * Checks that EncryptedContent works with BouncyCastle's S/MIME code in both directions: messages
 * it encrypts decrypt with BouncyCastle, and BouncyCastle's envelopes decrypt here. It also checks
 * that a SignedContent nested inside decrypts back to a verifiable signed message. Three RSA
 * identities are made once for the class. The default command map is reset before each test,
 * because BouncyCastle can replace the content handlers that decide which class a parsed part
 * becomes.
 */
package iaik.security.smime;

import static iaik.security.smime.SMimeTestSupport.SESSION;
import static iaik.security.smime.SMimeTestSupport.bouncyCastleHandlers;
import static iaik.security.smime.SMimeTestSupport.bytes;
import static iaik.security.smime.SMimeTestSupport.ourHandlers;
import static iaik.security.smime.SMimeTestSupport.parse;
import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.util.TransactionCounter;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.security.smime.SMimeTestSupport.Identity;
import iaik.x509.X509Certificate;
import java.io.ByteArrayOutputStream;
import java.util.List;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EncryptedContentTest {

	private static Identity root;
	private static Identity alice;
	private static Identity bob;

	@BeforeAll
	static void identities() throws Exception {
		root = new Identity("Root", null);
		alice = new Identity("Alice", root);
		bob = new Identity("Bob", root);
	}

	@BeforeEach
	void handlers() {
		// Reinstates the mailcap handlers, so parsing yields EncryptedContent rather than
		// BouncyCastle's own types.
		ourHandlers();
	}

	/**
	 * Sets the content with its own content type, lets it add its headers, and calls saveChanges
	 * so the headers are final before the message is written out as bytes.
	 */
	private static byte[] message(EncryptedContent content) throws Exception {
		MimeMessage message = new MimeMessage(SESSION);
		message.setContent(content, content.getContentType());
		content.setHeaders(message);
		message.saveChanges();
		return bytes(message);
	}

	@Test
	void encryptedForTwoRecipientsWith3DesEachDecryptsWithBouncyCastle() throws Exception {
		EncryptedContent content = new EncryptedContent();
		content.setText("Secret text");
		// No content cipher is chosen, yet the check inside the loop expects Triple-DES CBC, so
		// that is the default used here.
		content.addRecipient(alice.cert, AlgorithmID.rsaEncryption);
		content.addRecipient(bob.cert, AlgorithmID.rsaEncryption);
		byte[] raw = message(content);
		for (Identity recipient : List.of(alice, bob)) {
			// Parsed again for each recipient, so each decryption starts from the unchanged bytes.
			SMIMEEnveloped enveloped = new SMIMEEnveloped(parse(raw));
			assertEquals(CMSAlgorithm.DES_EDE3_CBC.getId(), enveloped.getEncryptionAlgOID());
			// Picks the recipient info that matches the issuer and serial number of this
			// recipient's certificate.
			RecipientInformation info = enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(recipient.cert));
			MimeBodyPart part = SMIMEUtil.toMimeBodyPart(info.getContent(new JceKeyTransEnvelopedRecipient(recipient.key())));
			assertEquals("Secret text", part.getContent());
		}
		// The generated IV must not end up in the static des_EDE3_CBC constant, which every later
		// message shares.
		assertNull(AlgorithmID.des_EDE3_CBC.getParameter(), "the shared AlgorithmID keeps no IV");
		EncryptedContent parsed = (EncryptedContent) parse(raw).getContent();
		// This test decrypts with the IssuerAndSerialNumber form of decryptSymmetricKey; the other
		// tests pass the certificate itself.
		parsed.decryptSymmetricKey(bob.key(), new IssuerAndSerialNumber(bob.cert));
		assertEquals("Secret text", parsed.getContent());
	}

	@Test
	void aMessageBouncyCastleEncryptedDecryptsWithTheRecipientsKey() throws Exception {
		SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(bob.cert));
		MimeBodyPart body = new MimeBodyPart();
		body.setText("Encrypted by BouncyCastle");
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// BouncyCastle's handlers are needed to write the envelope it generates; ours return
		// before parsing, so the result is an EncryptedContent.
		bouncyCastleHandlers();
		generator.generate(body, new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).build()).writeTo(raw);
		ourHandlers();
		EncryptedContent parsed = (EncryptedContent) parse(raw.toByteArray()).getContent();
		// -1 means the certificate matches no recipient info; the envelope was made for Bob only.
		assertEquals(-1, parsed.getRecipientInfoIndex(alice.cert));
		parsed.decryptSymmetricKey(bob.key(), bob.cert);
		assertEquals("Encrypted by BouncyCastle", parsed.getContent());
	}

	@Test
	void signThenEncryptRoundTripsToTheInnerSignedMessageAndCounts() throws Exception {
		TransactionCounter counter = TransactionCounter.getInstance();
		// Starts from zero counts and registers as an observer of SMIMECounter; the finally block
		// turns counting off, resets, and unregisters, so other tests are not counted.
		counter.reset();
		counter.registerCounter(SMIMECounter.getInstance());
		counter.setCountingMode(true);
		try {
			SignedContent signed = new SignedContent(true, SignedContent.SIGNED_DATA);
			signed.setText("Signed, then encrypted");
			signed.setCertificates(new X509Certificate[] { alice.cert });
			signed.setSigner(alice.key(), alice.cert);
			EncryptedContent content = new EncryptedContent(signed);
			content.addRecipient(bob.cert, AlgorithmID.rsaEncryption);
			byte[] raw = message(content);

			EncryptedContent parsed = (EncryptedContent) parse(raw).getContent();
			parsed.decryptSymmetricKey(bob.key(), bob.cert);
			SignedContent inner = (SignedContent) parsed.getContent();
			assertEquals(alice.cert, inner.verify());
			assertEquals("Signed, then encrypted", inner.getContent());

			// Each operation is counted exactly once: signing and encryption while writing, then
			// decryption and verification while reading.
			assertEquals(1, counter.getCount(TransactionCounter.SMIME_SIGNING));
			assertEquals(1, counter.getCount(TransactionCounter.SMIME_ENCRYPTION));
			assertEquals(1, counter.getCount(TransactionCounter.SMIME_DECRYPTION));
			assertEquals(1, counter.getCount(TransactionCounter.SMIME_VERIFICATION));
		} finally {
			counter.setCountingMode(false);
			counter.reset();
			SMIMECounter.getInstance().deleteObserver(counter);
		}
	}
}
