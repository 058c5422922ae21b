/*
 * Builds a one-day, self-signed RSA certificate with BouncyCastle that carries a non-critical
 * extension whose value is the IA5String "made for the test". It then parses the DER bytes with
 * the X509Certificate class and checks that the extension read back is a NetscapeComment giving
 * that text.
 */
package iaik.x509.extensions.netscape;

import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.x509.X509Certificate;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class NetscapeCommentTest {

	@Test
	void certificateExtensionIsReadAsNetscapeComment() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name dn = new X500Name("CN=Comment Test");
		Date now = new Date();
		// Issuer and subject are the same name, and the key pair signs its own certificate;
		// 86400000 ms is 24 hours, so notAfter is one day after now.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, now,
				new Date(now.getTime() + 86400000L), dn, kp.getPublic());
		// The false marks the extension non-critical.
		builder.addExtension(new ASN1ObjectIdentifier("2.16.840.1.113730.1.13"), false,
				new DERIA5String("made for the test"));
		byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();

		X509Certificate cert = new X509Certificate(der);
		// If getExtension returns an object of another type, the cast throws ClassCastException;
		// if it returns null, the next line fails with a NullPointerException.
		NetscapeComment comment = (NetscapeComment) cert.getExtension(NetscapeComment.oid);
		assertEquals("made for the test", comment.getComment());
	}
}
