/*
 * Checks User login from a PKCS#12 file that the JDK writes, holding a signing key and an
 * encryption key under the same CA. After login the test compares the certificates and the CA
 * chain. It then signs and decrypts with the user's keys through one provider while verifying and
 * encrypting with the JDK's. Finally it checks that logout blocks the key and certificate getters
 * and that a wrong password is refused.
 */
package com.solrator.toolkit;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Date;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserTest {

	static final String password = "Passw0rd-1";
	static X509Certificate ca, signing, encryption;
	static byte[] pkcs12;

	static X509Certificate cert(String subject, KeyPair keys, KeyPair caKeys, int usage, boolean isCa) throws Exception {
		// Every certificate names the same test CA as issuer; keyUsage is always critical,
		// basicConstraints only for the CA, and validity runs 365 days (86400000 ms times 365)
		// from a minute ago.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA,O=Test"),
				BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 86400000L * 365), new X500Name(subject), keys.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		b.addExtension(Extension.basicConstraints, isCa, new BasicConstraints(isCa));
		return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
	}

	/** A PKCS#12 file the JDK writes: a signing key and an encryption key, each with its chain. */
	@BeforeAll
	static void pkcs12File() throws Exception {
		Initializer.getInstance().setProviders(1);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		g.initialize(2048);
		KeyPair caKeys = g.generateKeyPair(), signKeys = g.generateKeyPair(), encKeys = g.generateKeyPair();
		ca = cert("CN=Test CA,O=Test", caKeys, caKeys, KeyUsage.keyCertSign | KeyUsage.cRLSign, true);
		signing = cert("CN=Alice,O=Test", signKeys, caKeys, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, false);
		encryption = cert("CN=Alice,O=Test", encKeys, caKeys, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, false);
		// The JDK's provider writes the file, so login must read the JDK's PKCS#12 format.
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		ks.load(null, null);
		ks.setKeyEntry("signing", signKeys.getPrivate(), password.toCharArray(), new java.security.cert.Certificate[] { signing, ca });
		ks.setKeyEntry("encryption", encKeys.getPrivate(), password.toCharArray(), new java.security.cert.Certificate[] { encryption, ca });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password.toCharArray());
		pkcs12 = out.toByteArray();
	}

	/**
	 * A new reader over the stored bytes for each login, since each login consumes its stream.
	 */
	static User login(String pwd) throws Exception {
		User user = new User();
		user.login(new PKCS12Reader(new ByteArrayInputStream(pkcs12)), new SecureStringBuffer(pwd));
		return user;
	}

	@Test
	void logsInFromPkcs12AndOutAgain() throws Exception {
		User user = login(password);
		assertTrue(user.isLoggedIn());
		assertEquals(signing, user.getVerificationCertificate());
		assertEquals(encryption, user.getEncryptionCertificate());
		assertEquals(ca, user.getCaCertificate());
		// The CA chain holds only ca, not the end-entity certificate.
		assertArrayEquals(new X509Certificate[] { ca }, user.getCaCertificateChain());

		byte[] data = "signed by the user".getBytes();
		// Signed through a provider other than the JDK's and verified with SunRsaSign, so the key
		// read from the file must yield a standard SHA-1 with RSA signature.
		Signature s = Signature.getInstance("SHA-1/RSA", "Entrust");
		s.initSign(user.getSigningKey());
		s.update(data);
		Signature v = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		v.initVerify(signing.getPublicKey());
		v.update(data);
		assertTrue(v.verify(s.sign()));
		// Encrypted by the JDK with PKCS#1 padding and decrypted with the user's decryption key
		// through the other provider; the round trip must give back the data.
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		c.init(Cipher.ENCRYPT_MODE, encryption.getPublicKey());
		Cipher d = Cipher.getInstance("RSA", "Entrust");
		d.init(Cipher.DECRYPT_MODE, user.getDecryptionKey());
		assertArrayEquals(data, d.doFinal(c.doFinal(data)));

		user.logout();
		assertFalse(user.isLoggedIn());
		// After logout both getters throw UserNotLoggedInException.
		assertThrows(UserNotLoggedInException.class, user::getSigningKey);
		assertThrows(UserNotLoggedInException.class, user::getVerificationCertificate);
		// A wrong password on the same file fails with UserBadPasswordException.
		assertThrows(UserBadPasswordException.class, () -> login("wrong password"));
	}
}
