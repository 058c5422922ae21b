/*
 * Tests the certificate-management session against a local test CA that is started once for the
 * class on a port the OS picks, with one shared transport pointed at it. createUser registers a
 * user, runs initialization, reads the pending key infos and only then sends the confirmation.
 * assertIssuedByCa checks that each certificate verifies under the CA key and has the expected
 * key-usage bit. It also checks that the private key really pairs with the certificate, by an
 * encrypt/decrypt or sign/verify round trip. The tests check the CA settings, rejection of a bad
 * authorization code, and that the CA drops keys that were never confirmed.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.nio.file.Path;
import java.security.Signature;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ca.CertificationAuthority;

class EntrustPKIXCMPv1Test {

	@TempDir
	static Path state;
	static CertificationAuthority ca;
	static ManagerTransport transport;

	@BeforeAll
	static void startCa() throws Exception {
		// Providers are set before the CA or any session does cryptography, since the helpers
		// below ask for providers by name.
		Initializer.getInstance().setProviders(1);
		ca = new CertificationAuthority(state.toFile());
		// Port 0 lets the OS choose a free port, and start returns the bound port, which is the
		// one the transport must use.
		transport = new ManagerTransport("127.0.0.1", ca.start(0));
	}

	@AfterAll
	static void stopCa() throws Exception {
		ca.close();
	}

	static EntrustPKIXCMPv1 createSession(String refNum, String authCode) throws EntrustPKIXCMPException {
		return EntrustPKIXCMPv1.createSession(transport, new SecureStringBuffer(refNum), new SecureStringBuffer(authCode));
	}

	/** ir and pkiconf: [signing key info, encryption key info]. */
	static List createUser(String refNum, String dn) throws Exception {
		// The authorization code is always derived as "AUTH-" plus the reference number, so the
		// createSession call below can send the same value back.
		ca.addUser(refNum, "AUTH-" + refNum, dn);
		EntrustPKIXCMPv1 session = createSession(refNum, "AUTH-" + refNum);
		session.performInitialization();
		// Key infos are read between initialization and confirmation; the test below shows index 0
		// is the signing key and index 1 the encryption key.
		List keyInfos = session.getPendingKeyInfos();
		// Confirmation comes last; until the CA receives it, the issued signing key is not
		// accepted for a signed session.
		session.sendConfirmation();
		return keyInfos;
	}

	/** A signed general message with the user's signing key, as an initialized user starts. */
	static BasicEntrustPKIXCMPv1 startSignedSession(CmpSigningKeyInfo signing) throws Exception {
		BasicEntrustPKIXCMPv1 session = new BasicEntrustPKIXCMPv1(transport);
		X509Certificate cert = signing.getCertificate();
		// The verifier gets a fresh certificate parsed from the CA certificate's encoding, and the
		// sender and recipient names come from the user's own certificate.
		session.startInitializedSession(signing, new CertVerifier(new X509Certificate(ca.getCaCertificate().getEncoded()), null, null),
				(Name) cert.getSubjectDN(), (Name) cert.getIssuerDN(), null);
		return session;
	}

	static void assertIssuedByCa(CmpSigningKeyInfo info, boolean encryption) throws Exception {
		X509Certificate cert = info.getCertificate();
		cert.verify(ca.getCaCertificate().getPublicKey());
		// Index 2 of the X.509 KeyUsage bits is keyEncipherment, so an encryption certificate must
		// have it set and a signing certificate must not.
		assertEquals(encryption, cert.getKeyUsage()[2]);
		byte[] data = "key and certificate belong together".getBytes();
		if (encryption) {
			// Encrypting with the certificate's public key and decrypting with the private key
			// only gives back the data when the two belong to one key pair.
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			c.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
			byte[] encrypted = c.doFinal(data);
			c.init(Cipher.DECRYPT_MODE, info.getKey());
			assertArrayEquals(data, c.doFinal(encrypted));
		} else {
			// Signing with the private key and verifying with the certificate's public key proves
			// the pair the same way for a signing key.
			Signature s = Signature.getInstance("SHA-1/RSA", "Entrust");
			s.initSign(info.getKey());
			s.update(data);
			byte[] signature = s.sign();
			s.initVerify(cert.getPublicKey());
			s.update(data);
			assertTrue(s.verify(signature));
		}
	}

	@Test
	void startSessionGetsTheCaSettingsAndRefusesAWrongAuthorizationCode() throws Exception {
		ca.addUser("1001", "ABCD-EFGH-IJKL", "CN=Start,O=Solrator,C=CA");
		EntrustPKIXCMPv1 session = createSession("1001", "ABCD-EFGH-IJKL");
		assertTrue(session instanceof BasicEntrustPKIXCMPv1);
		assertArrayEquals(ca.getProtocolEncryptionCertificate().getEncoded(), session.caProtEncCert.getEncoded());
		assertTrue(session.getClientSettings().getPermitP12Export());

		// The code differs from the registered one only in its last character, yet the CA refuses
		// it, and the exception chain carries the CA's own message.
		EntrustPKIXCMPException e = assertThrows(EntrustPKIXCMPException.class, () -> createSession("1001", "ABCD-EFGH-IJKM"));
		assertTrue(e.causedBySecurityManagerError());
		assertTrue(e.getMessageChain().contains("The authorization code is not valid for reference number 1001"), e.getMessageChain());
	}

	@Test
	void createUserGetsKeysAndCertificatesFromTheCaAndConfirms() throws Exception {
		List keyInfos = createUser("2001", "CN=Create,O=Solrator,C=CA");
		// Exactly two infos come back, signing first and encryption second.
		assertEquals(2, keyInfos.size());
		CmpSigningKeyInfo signing = (CmpSigningKeyInfo) keyInfos.get(0);
		assertIssuedByCa(signing, false);
		assertIssuedByCa((CmpSigningKeyInfo) keyInfos.get(1), true);
		assertEquals("CN=Create,O=Solrator,C=CA", signing.getCertificate().getSubjectX500Principal().getName());
		// the CA accepts the new signing key only once the confirmation has reached it
		startSignedSession(signing);

		// an error message instead of the confirmation: the CA drops what it issued
		ca.addUser("2002", "AUTH-2002", "CN=Refused,O=Solrator,C=CA");
		// Second user: initialization runs, but an error message is sent in place of the
		// confirmation.
		EntrustPKIXCMPv1 session = createSession("2002", "AUTH-2002");
		session.performInitialization();
		CmpSigningKeyInfo unconfirmed = (CmpSigningKeyInfo) session.getPendingKeyInfos().get(0);
		session.sendErrorMessage("The user's keys could not be stored");
		// The unconfirmed signing key cannot open a session, because the CA kept no certificate
		// for it.
		EntrustPKIXCMPException e = assertThrows(EntrustPKIXCMPException.class, () -> startSignedSession(unconfirmed));
		assertTrue(e.getMessageChain().contains("No certificate issued by this CA"), e.getMessageChain());
	}
}
