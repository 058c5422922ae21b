/*
 * Shared fixtures for the S/MIME tests: one mail Session, RSA identities whose certificates form a
 * root with end entities below it, helpers that write and parse messages, and switches between two
 * default command maps. The static initializer loads a BouncyCastle S/MIME class first and only
 * then installs the mailcap handlers, so BouncyCastle's load-time handlers are replaced before any
 * test parses.
 */
package iaik.security.smime;

import iaik.x509.X509Certificate;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Properties;
import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys and certificates made with BouncyCastle, and mail helpers, for the S/MIME tests. */
final class SMimeTestSupport {

	/**
	 * Built from empty properties; it is used only to build and parse messages, never to send
	 * them.
	 */
	static final Session SESSION = Session.getInstance(new Properties());
	/**
	 * Shared by all identities, so each certificate made in a run gets its own serial.
	 */
	private static long serial = 1;

	static {
		try {
			// Loading this class runs BouncyCastle's static setup; if BouncyCastle is missing,
			// class initialization fails with ExceptionInInitializerError.
			Class.forName("org.bouncycastle.mail.smime.SMIMESigned");
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
		ourHandlers();
	}

	/**
	 * BouncyCastle's S/MIME classes put their content handlers into the default command map when loaded
	 * and when generating; this goes back to the handlers of the META-INF/mailcap files.
	 */
	static void ourHandlers() {
		// A fresh MailcapCommandMap reads the mailcap files; as the default map, it chooses the
		// content handler for each MIME type.
		CommandMap.setDefaultCommandMap(new MailcapCommandMap());
	}

	/** BouncyCastle's content handlers, to write the messages it made. */
	static void bouncyCastleHandlers() {
		MailcapCommandMap map = new MailcapCommandMap();
		// Maps each type to a handler class named after it, with hyphens turned into underscores;
		// for example, application/x-pkcs7-mime maps to
		// org.bouncycastle.mail.smime.handlers.x_pkcs7_mime.
		for (String type : new String[] { "pkcs7-signature", "pkcs7-mime", "x-pkcs7-signature", "x-pkcs7-mime" })
			map.addMailcap("application/" + type + ";; x-java-content-handler=org.bouncycastle.mail.smime.handlers."
					+ type.replace('-', '_'));
		map.addMailcap("multipart/signed;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.multipart_signed");
		CommandMap.setDefaultCommandMap(map);
	}

	/** A key pair with its certificate; the issuer is another Identity or, for null, itself. */
	static final class Identity {
		final KeyPair keys;
		final X509Certificate cert;

		Identity(String name, Identity issuer) throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
			X500Name subject = new X500Name("CN=" + name + ",O=Test");
			long now = System.currentTimeMillis();
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
					issuer == null ? subject : X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded()),
					BigInteger.valueOf(serial++), new Date(now - 60000), new Date(now + 86400000L), subject,
					keys.getPublic());
			// The CA flag is true only for a self-issued root.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
			// A root may only sign certificates; end entities get digitalSignature and
			// keyEncipherment, which cover signing and RSA key transport.
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(issuer == null ? KeyUsage.keyCertSign
					: KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
			// A root signs itself; every other identity is signed with its issuer's private key.
			PrivateKey signer = issuer == null ? keys.getPrivate() : issuer.keys.getPrivate();
			cert = new X509Certificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer))
					.getEncoded());
		}

		PrivateKey key() {
			return keys.getPrivate();
		}
	}

	static byte[] bytes(MimeMessage message) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}

	static MimeMessage parse(byte[] raw) throws Exception {
		return new MimeMessage(SESSION, new java.io.ByteArrayInputStream(raw));
	}

	private SMimeTestSupport() {
	}
}
