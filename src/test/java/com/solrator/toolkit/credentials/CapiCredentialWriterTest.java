/*
 * Logs a user in from a PKCS#12 file that holds a signing key and an encryption key, each with a
 * four-level chain. The user is written out through CapiCredentialWriter, and the capi classes are
 * used to check the result. Each key must sit in its own container, named in its certificate's key
 * provider info. The CA certificates must land in the CA and ROOT stores, and the keys must still
 * sign and decrypt. The tests also cover removeIdentity and what a second write does with and
 * without overwrite. Each login makes fresh names from System.nanoTime, so the certificates of one
 * test do not meet those of another.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.User;
import com.solrator.toolkit.capi.CapiConstants;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CryptHash;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.Error;
import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.exceptions.CapiException;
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

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A user logged in from PKCS#12 written to the CryptoAPI stand-in (stubs.capi behind libjnicapi.so). */
class CapiCredentialWriterTest {

	/**
	 * Set by login and read by the tests afterwards; each login replaces all five certificates.
	 */
	X509Certificate root, intermediate, ca, signing, encryption;

	@BeforeAll
	static void init() {
		Initializer.getInstance().setProviders(1);
		// The capi layer is initialised once, before any test touches containers or stores.
		JniInitializer.initializeCapi();
	}

	static X509Certificate cert(String subject, KeyPair keys, String issuer, KeyPair caKeys, int usage) throws Exception {
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name(subject),
				keys.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		// Every certificate gets critical basicConstraints, true only for keyCertSign usage, which
		// separates CA certificates from end-entity ones.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(usage == KeyUsage.keyCertSign));
		return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
	}

	/** A user (of a name of its own, under root -> intermediate CA -> issuing CA) logged in from a PKCS#12 file the JDK writes: a signing and an encryption key. */
	User login() throws Exception {
		// The providers are named explicitly, so the JDK's own implementations generate and store
		// the keys whatever the registered provider order.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		g.initialize(1024);
		KeyPair rootKeys = g.generateKeyPair(), interKeys = g.generateKeyPair(), caKeys = g.generateKeyPair(),
				signKeys = g.generateKeyPair(), encKeys = g.generateKeyPair();
		// Each DN carries its own nanoTime, so every login uses names that no earlier login used.
		String rootDn = "CN=E4 Root " + System.nanoTime() + ",O=Test", interDn = "CN=E4 Intermediate " + System.nanoTime() + ",O=Test",
				caDn = "CN=E4 CA " + System.nanoTime() + ",O=Test", dn = "CN=E4 User " + System.nanoTime() + ",O=Test";
		root = cert(rootDn, rootKeys, rootDn, rootKeys, KeyUsage.keyCertSign);
		intermediate = cert(interDn, interKeys, rootDn, rootKeys, KeyUsage.keyCertSign);
		ca = cert(caDn, caKeys, interDn, interKeys, KeyUsage.keyCertSign);
		signing = cert(dn, signKeys, caDn, caKeys, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		encryption = cert(dn, encKeys, caDn, caKeys, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		ks.load(null, null);
		// Both entries carry the full chain from end certificate to root. The same password
		// protects the keys and the file.
		ks.setKeyEntry("s", signKeys.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] { signing, ca, intermediate, root });
		ks.setKeyEntry("e", encKeys.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] { encryption, ca, intermediate, root });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "pw".toCharArray());
		User user = new User();
		user.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer("pw"));
		return user;
	}

	/**
	 * Opens the named system store and looks up a context made from the certificate's DER; null
	 * means the certificate is not there.
	 */
	static CertContext find(String store, X509Certificate cert) throws Exception {
		return CertStore.openSystemStore(null, store).findCertificateInStore(
				CertContext.createCertificateContext(CapiConstants.X509_ASN_ENCODING, cert));
	}

	static CryptKeyProvInfo keyProvInfo(X509Certificate cert) throws Exception {
		// The key provider info on the MY store's copy of the certificate names the container,
		// provider and key spec that the writer used.
		return (CryptKeyProvInfo) find("MY", cert).getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
	}

	static CryptProvider container(CryptKeyProvInfo info, int flags) throws CapiException {
		// Opening with flags 0 throws CapiException with NTE_BAD_KEYSET once the container is
		// gone, which the tests assert.
		return CryptProvider.getInstance(info.getContainerName(), info.getProviderName(), info.getProviderType(), flags);
	}

	/** Whether the container's key signs what the certificate verifies. */
	static boolean signs(CryptKeyProvInfo info, X509Certificate cert) throws Exception {
		byte[] data = "signed in CryptoAPI".getBytes();
		// getSignedHash signs the SHA-1 hash with the container's key, and the JDK then verifies
		// the signature with SHA1withRSA against the certificate's public key.
		CryptHash hash = CryptHash.getHashInstance(container(info, 0), HashAlgorithms.CALG_SHA1);
		hash.update(data, 0, data.length);
		Signature v = Signature.getInstance("SHA1withRSA");
		v.initVerify(cert.getPublicKey());
		v.update(data);
		return v.verify(hash.getSignedHash());
	}

	@Test
	void writesKeysToContainersAndCertificatesToStores() throws Exception {
		User user = login();
		CapiCredentialWriter writer = new CapiCredentialWriter(false);
		user.setCredentialWriter(writer);
		user.write();

		CryptKeyProvInfo sign = keyProvInfo(signing), decrypt = keyProvInfo(encryption);
		assertSame(KeySpec.AT_SIGNATURE, sign.getKeySpec());
		assertSame(KeySpec.AT_KEYEXCHANGE, decrypt.getKeySpec());
		// The two keys use separate containers: the signing key as AT_SIGNATURE, the decryption
		// key as AT_KEYEXCHANGE.
		assertNotEquals(sign.getContainerName(), decrypt.getContainerName());
		assertNotNull(find("CA", ca));
		assertNotNull(find("CA", intermediate));
		assertNotNull(find("ROOT", root));
		assertTrue(signs(sign, signing));
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		c.init(Cipher.ENCRYPT_MODE, encryption.getPublicKey());
		byte[] secret = "session key".getBytes(), wrapped = c.doFinal(secret);
		// The JDK encrypts with the encryption certificate's public key, and the container's
		// AT_KEYEXCHANGE key must return the secret.
		assertArrayEquals(secret, CryptKey.getInstance(container(decrypt, 0), KeySpec.AT_KEYEXCHANGE).decrypt(true, wrapped, 0, wrapped.length));

		// removeIdentity takes the capi identity from the user's identity store. Afterwards the
		// signing certificate is gone from MY and its container can no longer be opened.
		writer.removeIdentity(user.getCredentialReader().getSource().getIdentityStore().getCapiIdentity());
		assertNull(find("MY", signing));
		assertSame(Error.NTE_BAD_KEYSET, assertThrows(CapiException.class, () -> container(sign, 0)).getSystemError());
	}

	static void write(User user, boolean overwrite) throws Exception {
		user.setCredentialWriter(new CapiCredentialWriter(overwrite));
		user.write();
	}

	/** Written again, the identity in CryptoAPI is kept as it is, or replaced when the writer overwrites. */
	@Test
	void writesAgainAsTheOverwriteSettingSays() throws Exception {
		User user = login();
		write(user, false);
		CryptKeyProvInfo sign = keyProvInfo(signing);
		// The signing container is deleted directly, leaving the certificate and its key provider
		// info in place.
		container(sign, CapiConstants.CRYPT_DELETEKEYSET);
		// A second write without overwrite leaves that state alone, so the container stays
		// missing.
		write(user, false);
		assertSame(Error.NTE_BAD_KEYSET, assertThrows(CapiException.class, () -> container(sign, 0)).getSystemError());
		// With overwrite the identity is written again, and the key provider info once more names
		// a container whose key signs.
		write(user, true);
		assertTrue(signs(keyProvInfo(signing), signing));
		// An overwriting writer removes the identity, so the containers and certificates do not
		// outlast the test.
		new CapiCredentialWriter(true).removeIdentity(user.getCredentialReader().getSource().getIdentityStore().getCapiIdentity());
	}
}
