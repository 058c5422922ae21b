/*
 * Exercises the capi wrapper classes in three steps. Key containers are created, listed, opened
 * and deleted through CryptProvider. An imported RSA key decrypts and signs, and the JDK's own RSA
 * checks both results. A three-level certificate chain is added to the MY, CA and ROOT system
 * stores, found, chained and removed again. The container name includes System.nanoTime, so each
 * run works with fresh containers.
 */
package com.solrator.toolkit.capi;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.exceptions.CapiException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** The capi classes on the CryptoAPI stand-in (stubs.capi behind libjnicapi.so). */
class CapiTest {
	static final String NAME = "c3-" + System.nanoTime();

	static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	@Test
	void keyContainers() throws Exception {
		// CRYPT_NEWKEYSET creates the container, after which getContainers lists it.
		CryptProvider p = CryptProvider.getInstance(NAME, null, ProviderType.PROV_RSA_FULL, CapiConstants.CRYPT_NEWKEYSET);
		assertTrue(p.getContainers().contains(NAME));
		assertTrue(p.supportsAlgorithm(KeyExchangeAlgorithms.CALG_RSA_KEYX));
		p.close();
		List<String> names = new ArrayList<String>();
		// getProviders yields ProviderInfo objects, recorded as name/type so that the DSS
		// provider's entry can be looked up.
		for (Object o : CryptProvider.getProviders())
			names.add(((ProviderInfo) o).getProviderName() + "/" + ((ProviderInfo) o).getProviderType());
		assertTrue(names.contains(CapiConstants.MS_DEF_DSS_PROV + "/" + ProviderType.PROV_DSS));

		// Reopening by name with flags 0 requires the container to exist.
		p = CryptProvider.getInstance(NAME, CapiConstants.MS_DEF_PROV, ProviderType.PROV_RSA_FULL, 0);
		p.close();
		// Deleting through getInstance with CRYPT_DELETEKEYSET returns null rather than a
		// provider.
		assertNull(CryptProvider.getInstance(NAME, null, ProviderType.PROV_RSA_FULL, CapiConstants.CRYPT_DELETEKEYSET));
		// Once the container is deleted, opening it fails with NTE_BAD_KEYSET as the system error.
		CapiException e = assertThrows(CapiException.class, () -> CryptProvider.getInstance(NAME, null, ProviderType.PROV_RSA_FULL, 0));
		assertSame(Error.NTE_BAD_KEYSET, e.getSystemError());
	}

	/** A key imported for decryption is the exchange key, which signs when the container has no signature key. */
	@Test
	void hashSignAndDecrypt() throws Exception {
		KeyPair kp = rsa();
		String name = NAME + "-x";
		// A separate container, which the finally block deletes whatever the outcome.
		CryptProvider p = CryptProvider.getInstance(name, null, ProviderType.PROV_RSA_FULL, CapiConstants.CRYPT_NEWKEYSET);
		try {
			// FORMAT_RSA_DECRYPTION imports the private key as the exchange key, so getAlgorithm
			// reports CALG_RSA_KEYX.
			CryptKey key = CryptKey.importKey(p, CapiKeyFormatter.formatKey(kp.getPrivate().getEncoded(),
					CapiKeyFormatter.FORMAT_RSA_DECRYPTION), null, 0);
			assertSame(KeyExchangeAlgorithms.CALG_RSA_KEYX, key.getAlgorithm());
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
			byte[] secret = "session key".getBytes(StandardCharsets.US_ASCII), wrapped = c.doFinal(secret);
			// The JDK encrypts with PKCS#1 padding, and the container key must return the original
			// bytes exactly.
			assertArrayEquals(secret, key.decrypt(true, wrapped, 0, wrapped.length));
			key.close();

			byte[] data = "to be signed".getBytes(StandardCharsets.US_ASCII);
			CryptHash hash = CryptHash.getHashInstance(p, HashAlgorithms.CALG_SHA1);
			hash.update(data, 0, data.length);
			byte[] signature = hash.getSignedHash();
			hash.close();
			// The JDK checks the container's signature with SHA1withRSA against the generated
			// public key.
			Signature v = Signature.getInstance("SHA1withRSA");
			v.initVerify(kp.getPublic());
			v.update(data);
			assertTrue(v.verify(signature));
		} finally {
			p.close();
			CryptProvider.getInstance(name, null, ProviderType.PROV_RSA_FULL, CapiConstants.CRYPT_DELETEKEYSET);
		}
	}

	/**
	 * Builds a certificate valid from a minute ago to an hour ahead, with the current milliseconds
	 * as its serial, signed by the given key and parsed again from DER into X509.
	 */
	static X509 cert(String subject, PublicKey key, String issuer, PrivateKey signer) throws Exception {
		long now = System.currentTimeMillis();
		return new X509(new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now), new Date(now - 60000),
				new Date(now + 3600000), new X500Name(subject), key).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer))
				.getEncoded());
	}

	/**
	 * A subclass whose only constructor hands DER bytes to the IAIK certificate class.
	 */
	static class X509 extends iaik.x509.X509Certificate {
		X509(byte[] der) throws Exception {
			super(der);
		}
	}

	@Test
	void certificateStores() throws Exception {
		KeyPair rootKeys = rsa(), caKeys = rsa(), keys = rsa();
		String root = "CN=Root " + NAME, ca = "CN=CA " + NAME;
		// certs holds the user, CA and root certificates in chain order, each signed by the next;
		// certs[i] goes into stores[i].
		X509[] certs = {cert("CN=User " + NAME, keys.getPublic(), ca, caKeys.getPrivate()),
				cert(ca, caKeys.getPublic(), root, rootKeys.getPrivate()), cert(root, rootKeys.getPublic(), root, rootKeys.getPrivate())};
		String[] stores = {"MY", "CA", "ROOT"};
		CertContext[] added = new CertContext[3];
		for (int i = 0; i < 3; i++) {
			CertStore store = CertStore.openSystemStore(null, stores[i]);
			added[i] = CertContext.createCertificateContext(CapiConstants.X509_ASN_ENCODING, certs[i]);
			if (i == 0) {
				// Only the user certificate gets key provider info, naming container NAME with the
				// exchange key spec; the test later reads these values back unchanged.
				added[0].setCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID, new CryptKeyProvInfo(NAME,
						CapiConstants.MS_STRONG_PROV, ProviderType.PROV_RSA_FULL, 0, KeySpec.AT_KEYEXCHANGE));
			}
			// Each store is closed right after its certificate is added, so the lookups that
			// follow must open the store again.
			store.addCertificateContextToStore(added[i], CertStoreAddDisposition.CERT_STORE_ADD_USE_EXISTING);
			store.close();
		}

		CertStore my = CertStore.openSystemStore(null, "MY");
		// The context created earlier is matched against the reopened MY store.
		CertContext found = my.findCertificateInStore(added[0]);
		CryptKeyProvInfo info = (CryptKeyProvInfo) found.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
		assertEquals(NAME, info.getContainerName());
		assertEquals(CapiConstants.MS_STRONG_PROV, info.getProviderName());
		assertSame(ProviderType.PROV_RSA_FULL, info.getProviderType());
		assertSame(KeySpec.AT_KEYEXCHANGE, info.getKeySpec());

		// With null arguments and flags 0 the chain is built from the system stores; it must list
		// user, CA and root in the same order as certs.
		CertChainContext chain = found.getCertificateChain(null, null, 0);
		assertEquals(3, chain.getCertChain().size());
		for (int i = 0; i < 3; i++)
			assertArrayEquals(certs[i].getEncoded(), ((CertContext) chain.getCertChain().get(i)).getCertBytes());
		chain.close();

		// After deletion the lookup returns null. The CA and root copies are then removed from
		// their stores, and every context created is closed.
		found.deleteCertificateFromStore();
		assertNull(my.findCertificateInStore(added[0]));
		my.close();
		for (int i = 1; i < 3; i++) {
			CertStore store = CertStore.openSystemStore(null, stores[i]);
			store.findCertificateInStore(added[i]).deleteCertificateFromStore();
			store.close();
		}
		for (CertContext c : added)
			c.close();
	}
}
