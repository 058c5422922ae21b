/*
 * Signs messages with SignedContent, both opaque (pkcs7-mime) and clear (multipart/signed), and
 * checks that BouncyCastle verifies them and reads the same text. It also checks that
 * BouncyCastle-signed mail verifies here. Further tests cover a changed byte, chain validation
 * against a matching and a foreign root, and a certs-only message. The mailcap handlers are reset
 * before each test and again wherever BouncyCastle may have changed them.
 */
package iaik.security.smime;

import static iaik.security.smime.SMimeTestSupport.SESSION;
import static iaik.security.smime.SMimeTestSupport.bouncyCastleHandlers;
import static iaik.security.smime.SMimeTestSupport.bytes;
import static iaik.security.smime.SMimeTestSupport.ourHandlers;
import static iaik.security.smime.SMimeTestSupport.parse;
import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.CertVerifier;
import iaik.security.smime.SMimeTestSupport.Identity;
import iaik.x509.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.List;
import java.util.Set;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SignedContentTest {

	private static Identity root;
	private static Identity signer;

	@BeforeAll
	static void identities() throws Exception {
		root = new Identity("Root", null);
		signer = new Identity("Signer", root);
	}

	@BeforeEach
	void handlers() {
		ourHandlers();
	}

	/** A message signed by SignedContent: opaque (pkcs7-mime) or clear-signed (multipart/signed). */
	static byte[] signed(boolean opaque, String text) throws Exception {
		// An opaque message is SignedData; a clear-signed message passes no type.
		SignedContent content = new SignedContent(opaque, opaque ? SignedContent.SIGNED_DATA : null);
		content.setText(text);
		// Both the signer's and the root's certificates travel in the message, which is why
		// BouncyCastle later finds two.
		content.setCertificates(new X509Certificate[] { signer.cert, root.cert });
		content.setSigner(signer.key(), signer.cert);
		return message(content);
	}

	private static byte[] message(SignedContent content) throws Exception {
		MimeMessage message = new MimeMessage(SESSION);
		message.setContent(content, content.getContentType());
		content.setHeaders(message);
		message.saveChanges();
		return bytes(message);
	}

	@Test
	void opaqueAndClearSignedMessagesVerifyWithBouncyCastleAndHere() throws Exception {
		byte[] opaque = signed(true, "Signed text");
		byte[] clear = signed(false, "Signed text");
		assertTrue(new String(clear, StandardCharsets.US_ASCII).contains("multipart/signed"));
		for (SMIMESigned bc : List.of(new SMIMESigned(parse(opaque)),
				new SMIMESigned(new MimeMultipart(parse(clear).getDataHandler().getDataSource())))) {
			// Each message has exactly one signer, so the first one is the one to check.
			SignerInformation info = bc.getSignerInfos().getSigners().iterator().next();
			assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer.cert)));
			assertEquals("Signed text", bc.getContent().getContent());
			// A null selector matches every certificate in the store.
			assertEquals(2, bc.getCertificates().getMatches(null).size());
		}
		// Using BouncyCastle's S/MIME classes can install its handlers; ours are reinstated before
		// parsing into SignedContent.
		ourHandlers();
		for (byte[] raw : List.of(opaque, clear)) {
			SignedContent parsed = (SignedContent) parse(raw).getContent();
			assertEquals(signer.cert, parsed.verify());
			assertEquals("Signed text", parsed.getContent());
		}
	}

	@Test
	void aChangedByteOfContentFailsVerification() throws Exception {
		// ISO-8859-1 maps each byte to one char and back, so the only change is "1" to "9" in the
		// clear-signed body, which the signature covers.
		byte[] clear = new String(signed(false, "Pay 100"), StandardCharsets.ISO_8859_1).replace("Pay 100", "Pay 900")
				.getBytes(StandardCharsets.ISO_8859_1);
		SignedContent parsed = (SignedContent) parse(clear).getContent();
		assertThrows(SignatureException.class, parsed::verify);
	}

	@Test
	void verifyAndValidateRefusesASignerFromAnotherRoot() throws Exception {
		SignedContent parsed = (SignedContent) parse(signed(true, "Validated text")).getContent();
		// The genuine root is the trust anchor, with no directory, so the chain signer → root must
		// validate from the certificates the message carries.
		assertEquals(signer.cert, parsed.verifyAndValidate(new CertVerifier(root.cert, null, null)));
		// A new self-signed root with its own key; nothing in the message chains up to it.
		CertVerifier otherRoot = new CertVerifier(new Identity("Other Root", null).cert, null, null);
		assertThrows(CertificationException.class, () -> parsed.verifyAndValidate(otherRoot));
		// The overload that takes the signer's certificate must refuse the foreign root too.
		assertThrows(CertificationException.class, () -> parsed.verifyAndValidate(signer.cert, otherRoot));
	}

	@Test
	void aMessageBouncyCastleSignedVerifies() throws Exception {
		SMIMESignedGenerator generator = new SMIMESignedGenerator();
		generator.addSignerInfoGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA1withRSA", signer.key(), signer.cert));
		generator.addCertificates(new JcaCertStore(List.of(signer.cert)));
		MimeBodyPart body = new MimeBodyPart();
		body.setText("Signed by BouncyCastle");
		MimeMultipart multipart = generator.generate(body);
		MimeMessage message = new MimeMessage(SESSION);
		message.setContent(multipart, multipart.getContentType());
		// BouncyCastle's handlers must be active while saveChanges and writing handle the
		// multipart it generated; ours return before parsing.
		bouncyCastleHandlers();
		message.saveChanges();
		byte[] raw = bytes(message);
		ourHandlers();
		SignedContent parsed = (SignedContent) parse(raw).getContent();
		assertEquals(signer.cert, parsed.verify());
		assertEquals("Signed by BouncyCastle", parsed.getContent());
	}

	@Test
	void aCertsOnlyMessageCarriesTheCertificates() throws Exception {
		// A certs-only message carries certificates but no content and no signer.
		SignedContent content = new SignedContent(true, SignedContent.CERTS_ONLY);
		content.setCertificates(new X509Certificate[] { signer.cert, root.cert });
		byte[] raw = message(content);
		// Certs-only messages are written with the file name smime.p7c.
		assertTrue(new String(raw, StandardCharsets.US_ASCII).contains("smime.p7c"));
		SignedContent parsed = (SignedContent) parse(raw).getContent();
		// Sets compare the certificates regardless of their order in the message.
		assertEquals(Set.of(signer.cert, root.cert), Set.of(parsed.getCertificates()));
		// There is no signer to check, so verify throws SignatureException.
		assertThrows(SignatureException.class, parsed::verify);
	}
}
