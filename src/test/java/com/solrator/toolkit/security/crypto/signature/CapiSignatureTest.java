/*
 * Imports JDK-generated DSA and RSA private keys into freshly created CryptoAPI key containers,
 * signs a fixed message through signature engines that use those keys, and verifies each result
 * with the JDK over the public key. sign() owns the whole life of a container: it creates it,
 * imports the key, signs, closes the context and deletes the container, so each call starts empty.
 * Keys reach the engines either as a CapiPrivateKey wrapping the open key handle or as a
 * CapiDummyPrivateKey that names only the container, and the test uses both routes. The last loop
 * walks every RSA signature service of the toolkit's provider and accepts either a verifiable
 * signature or a refusal at initSign.
 */
package com.solrator.toolkit.security.crypto.signature;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.capi.CapiConstants;
import com.solrator.toolkit.capi.CapiKeyFormatter;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.credentials.CapiDummyPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.security.provider.Initializer;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;

import org.junit.jupiter.api.Test;

/** Signatures made with keys in containers of the CryptoAPI stand-in, verified by the JDK. */
class CapiSignatureTest {
	static final byte[] DATA = "signed through CAPI".getBytes(StandardCharsets.US_ASCII);

	/** Imports the key as the container's signature key and signs DATA with it; null when initSign refuses the key. */
	static byte[] sign(KeyPair kp, ProviderType type, int format, Signature signature, boolean byProvInfo) throws Exception {
		// nanoTime keeps container names distinct between calls, so CRYPT_NEWKEYSET does not meet
		// an existing container.
		String name = "c3-sig-" + System.nanoTime();
		CryptProvider p = CryptProvider.getInstance(name, null, type, CapiConstants.CRYPT_NEWKEYSET);
		try {
			// The import handle is closed at once, and the key is fetched again by its
			// AT_SIGNATURE slot, which both key forms point to.
			CryptKey.importKey(p, CapiKeyFormatter.formatKey(kp.getPrivate().getEncoded(), format), null, 0).close();
			CryptKey key = CryptKey.getInstance(p, KeySpec.AT_SIGNATURE);
			// With byProvInfo the engine gets only the container name, provider type and key spec,
			// and must open the container itself; otherwise it gets the live key handle.
			PrivateKey capiKey = byProvInfo ? new CapiDummyPrivateKey(new CryptKeyProvInfo(name, null, type, 0, KeySpec.AT_SIGNATURE))
					: CapiPrivateKey.getInstance(key);
			byte[] result = null;
			try {
				signature.initSign(capiKey);
				signature.update(DATA);
				result = signature.sign();
			} catch (InvalidKeyException e) {
				// refused at initSign
			}
			// The key handle is released before the finally block closes its provider context.
			key.close();
			return result;
		} finally {
			p.close();
			// Reopening with CRYPT_DELETEKEYSET removes the container, so runs leave none behind;
			// this happens even when signing throws.
			CryptProvider.getInstance(name, null, type, CapiConstants.CRYPT_DELETEKEYSET);
		}
	}

	static boolean verify(String algorithm, KeyPair kp, byte[] signature) throws Exception {
		Signature v = Signature.getInstance(algorithm);
		v.initVerify(kp.getPublic());
		v.update(DATA);
		return v.verify(signature);
	}

	@Test
	void dsaAndRsaSignaturesOfTheProvider() throws Exception {
		// Installs the toolkit's providers so that Signature.getInstance can find the services
		// named "Entrust".
		Initializer.getInstance().setProviders(1);
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
		g.initialize(1024);
		KeyPair dsa = g.generateKeyPair();
		// "SHA-1/DSA" hands the CAPI key, named by its container, to DsaCapi
		assertTrue(verify("SHA1withDSA", dsa, sign(dsa, ProviderType.PROV_DSS, CapiKeyFormatter.FORMAT_DSA,
				Signature.getInstance("SHA-1/DSA", "Entrust"), true)));

		g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair rsa = g.generateKeyPair();
		assertTrue(verify("MD5withRSA", rsa, sign(rsa, ProviderType.PROV_RSA_FULL, CapiKeyFormatter.FORMAT_RSA_SIGNING,
				new Md5RsaSignatureCapi(), false)));
		assertTrue(verify("SHA1withRSA", rsa, sign(rsa, ProviderType.PROV_RSA_FULL, CapiKeyFormatter.FORMAT_RSA_SIGNING,
				Signature.getInstance("SHA-1/RSA", "Entrust"), true)));
		// Md2RsaSignature must refuse the CryptoAPI key at initSign, which sign() reports as null.
		assertNull(sign(rsa, ProviderType.PROV_RSA_FULL, CapiKeyFormatter.FORMAT_RSA_SIGNING, new Md2RsaSignature(), false));
		// every RSA signature of "Entrust" signs in the key's container, or refuses the key at initSign
		for (Provider.Service s : Security.getProvider("Entrust").getServices())
			if (s.getType().equals("Signature") && s.getAlgorithm().contains("RSA")) {
				byte[] signature = sign(rsa, ProviderType.PROV_RSA_FULL, CapiKeyFormatter.FORMAT_RSA_SIGNING,
						Signature.getInstance(s.getAlgorithm(), "Entrust"), false);
				// Names of the form SHA-1/RSA become the JDK's SHA1withRSA for verification, and
				// the service name serves as the failure message.
				assertTrue(signature == null || verify(s.getAlgorithm().replace("SHA-1/", "SHA1with"), rsa, signature), s.getAlgorithm());
			}
	}
}
