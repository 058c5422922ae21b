/*
 * Builds jars in a temporary directory and checks that JCEVerifier throws SecurityException for a
 * jar with no signature, for a path with no file behind it, and for a jar signed only by a
 * self-made certificate.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JCEVerifierTest {

	@Test
	void anUnsignedOrUntrustedJarIsRefused(@TempDir Path dir) throws Exception {
		File jar = dir.resolve("unsigned.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// A single entry of three arbitrary bytes is enough, and the jar carries no signature.
			out.putNextEntry(new JarEntry("a/B.class"));
			out.write(new byte[] { 1, 2, 3 });
		}
		JCEVerifier verifier = JCEVerifier.getInstance();
		assertThrows(SecurityException.class, () -> verifier.verifyJCEJar(jar));
		// missing.jar is never created.
		assertThrows(SecurityException.class, () -> verifier.checkIntegrity(dir.resolve("missing.jar").toString()));

		// signed with a certificate of its own: no trusted root
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name self = new X500Name("CN=Self-made");
		// Self-signed: issuer and subject are the same name, the serial is 1, validity runs from
		// now for one day (86400000 ms), and the certificate is signed with its own private key.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(self, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), self, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		File signed = dir.resolve("signed.jar").toFile();
		try (ZipFile in = new ZipFile(jar); FileOutputStream out = new FileOutputStream(signed)) {
			// Signs the unsigned jar into signed.jar with a certificate path that holds only that
			// certificate.
			new JarSigner.Builder(keys.getPrivate(), CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert))).build().sign(in, out);
		}
		// The message suffix shows that the refusal is for an untrusted signer and not for a
		// missing signature.
		assertTrue(assertThrows(SecurityException.class, () -> verifier.verifyJCEJar(signed)).getMessage().endsWith("is not signed by a trusted signer"));
	}
}
