/*
 * Builds a PKCS#10 request with BouncyCastle and wraps it in PKCS10Content as a MIME message. It
 * writes the message, checks its content type and file name, then parses it back and compares the
 * request's DER encoding byte for byte with the original.
 */
package iaik.security.smime;

import static iaik.security.smime.SMimeTestSupport.SESSION;
import static iaik.security.smime.SMimeTestSupport.bytes;
import static iaik.security.smime.SMimeTestSupport.ourHandlers;
import static iaik.security.smime.SMimeTestSupport.parse;
import static org.junit.jupiter.api.Assertions.*;

import iaik.pkcs.pkcs10.CertificateRequest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import javax.mail.internet.MimeMessage;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

class PKCS10ContentTest {

	@Test
	void aCertificateRequestTravelsInAMimePartAndParsesBack() throws Exception {
		// Reinstates the mailcap handlers so the parsed content is a PKCS10Content.
		ourHandlers();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		byte[] request = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=Requester"), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		PKCS10Content content = new PKCS10Content();
		content.setCertRequest(new CertificateRequest(new ByteArrayInputStream(request)));
		MimeMessage message = new MimeMessage(SESSION);
		message.setContent(content, content.getContentType());
		content.setHeaders(message);
		message.saveChanges();
		byte[] raw = bytes(message);
		// The part is typed application/x-pkcs10 and named smime.p10.
		assertTrue(new String(raw, StandardCharsets.US_ASCII).contains("application/x-pkcs10; name=smime.p10"));

		PKCS10Content parsed = (PKCS10Content) parse(raw).getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		parsed.getCertRequest().writeTo(out);
		// Byte equality shows the request, including its signature, passed through the MIME round
		// trip unchanged.
		assertArrayEquals(request, out.toByteArray());
	}
}
