/*
 * Runs a GreenMail SMTP server on loopback and sends one encrypted mail through SMimeMailer to two
 * recipients. It checks that the server receives one delivery per recipient and that both
 * recipients can decrypt the same delivered bytes with their own keys. A DSA key-encryption
 * algorithm is refused when the recipient is added.
 */
package iaik.security.smime;

import static iaik.security.smime.SMimeTestSupport.ourHandlers;
import static iaik.security.smime.SMimeTestSupport.parse;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.smime.SMimeTestSupport.Identity;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.junit.jupiter.api.Test;

class SMimeMailerTest {

	@Test
	void anEncryptedMailReachesTheServerAndEachRecipientDecryptsIt() throws Exception {
		ourHandlers();
		Identity root = new Identity("Root", null);
		Identity alice = new Identity("Alice", root);
		Identity bob = new Identity("Bob", root);
		Identity carol = new Identity("Carol", root);
		// A dynamic port avoids clashing with a port already in use; the mailer is pointed at the
		// port actually bound.
		GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		server.start();
		try {
			SMimeMailer mailer = new SMimeMailer("127.0.0.1:" + server.getSmtp().getPort(), SMimeMailer.ENCRYPTED);
			mailer.setEncryption(AlgorithmID.des_EDE3_CBC, 0);
			mailer.setFrom("alice@example.org", "Alice", alice.cert, AlgorithmID.rsaEncryption);
			mailer.addTo("bob@example.org", "Bob", bob.cert, AlgorithmID.rsaEncryption);
			mailer.addTo("carol@example.org", "Carol", carol.cert, AlgorithmID.rsaEncryption);
			// no key encryption with DSA: Dave is refused, not sent a mail he cannot decrypt
			assertThrows(IllegalArgumentException.class, () -> mailer.addTo("dave@example.org", "Dave", bob.cert, AlgorithmID.dsaX957));
			mailer.setText("Mail for Bob and Carol");
			// sendMail reports success with true.
			assertTrue(mailer.sendMail());

			// GreenMail returns jakarta.mail messages; they are written to bytes and re-parsed
			// with the javax.mail helpers.
			jakarta.mail.internet.MimeMessage[] received = server.getReceivedMessages();
			assertEquals(2, received.length); // one delivery per recipient
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			received[0].writeTo(raw);
			// Only the first delivery is decoded, and both Bob and Carol decrypt it, so that one
			// message carries a recipient info for each of them.
			for (Identity recipient : List.of(bob, carol)) {
				EncryptedContent content = (EncryptedContent) parse(raw.toByteArray()).getContent();
				content.decryptSymmetricKey(recipient.key(), recipient.cert);
				// trim drops line endings that the MIME transfer adds around the text.
				assertEquals("Mail for Bob and Carol", ((String) content.getContent()).trim());
			}
		} finally {
			server.stop();
		}
	}
}
