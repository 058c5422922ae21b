// Stand-in for the missing IAIK class iaik.pkcs.pkcs12.PKCS12: a password-protected PKCS#12 file (PFX).
// BouncyCastle does the work: PKCS12PfxPdu parses and checks the SHA-1 HMAC, PKCS12SafeBagFactory decrypts the
// safes; encrypt builds a file the JDK "PKCS12" KeyStore opens, keys shrouded and certificates encrypted with
// pbeWithSHAAnd3-KeyTripleDES-CBC, the iteration count given used for both and for the MAC.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PKCS12 {

	private static final Provider bc = new BouncyCastleProvider();

	private PKCS12PfxPdu pfx;
	private KeyBag[] keyBags;
	private CertificateBag[] certificateBags;
	private int iterationCount;
	private AuthenticatedSafe[] safes;

	public PKCS12(InputStream in) throws IOException, PKCSParsingException {
		try {
			pfx = new PKCS12PfxPdu(in.readAllBytes());
		} catch (RuntimeException e) {
			throw new PKCSParsingException("Not a PKCS#12 file: " + e.getMessage());
		} catch (IOException e) {
			throw new PKCSParsingException("Not a PKCS#12 file: " + e.getMessage());
		}
	}

	public PKCS12(KeyBag[] keyBags, CertificateBag[] certificateBags, int iterationCount) {
		this.keyBags = keyBags;
		this.certificateBags = certificateBags;
		this.iterationCount = iterationCount;
	}

	/** Whether the integrity MAC of the read file is right for the password (false if it has none). */
	public boolean verify(char[] password) throws PKCSException {
		try {
			return pfx.hasMac() && pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(bc), password);
		} catch (org.bouncycastle.pkcs.PKCSException e) {
			throw new PKCSException("Cannot check the PKCS#12 MAC: " + e.getMessage());
		}
	}

	/** Decrypts the safes of the read file; getAuthenticatedSafes gives them afterwards. */
	public void decrypt(char[] password) throws PKCSException {
		InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(bc).build(password);
		ContentInfo[] infos = pfx.getContentInfos();
		AuthenticatedSafe[] read = new AuthenticatedSafe[infos.length];
		try {
			for (int i = 0; i < infos.length; i++) {
				PKCS12SafeBagFactory factory = infos[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData)
						? new PKCS12SafeBagFactory(infos[i], decryptor) : new PKCS12SafeBagFactory(infos[i]);
				List<SafeBag> bags = new ArrayList<>();
				for (PKCS12SafeBag bag : factory.getSafeBags()) {
					Object value = bag.getBagValue();
					if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag))
						bags.add(new PKCS8ShroudedKeyBag(privateKey(((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor))));
					else if (bag.getType().equals(PKCSObjectIdentifiers.keyBag))
						bags.add(new KeyBag(privateKey((PrivateKeyInfo) value)));
					else if (bag.getType().equals(PKCSObjectIdentifiers.certBag))
						bags.add(new CertificateBag(new X509Certificate(((X509CertificateHolder) value).getEncoded())));
				}
				read[i] = new AuthenticatedSafe(bags.toArray(new SafeBag[0]));
			}
		} catch (Exception e) {
			throw new PKCSException("Cannot decrypt the PKCS#12 file: " + e.getMessage());
		}
		safes = read;
	}

	private static PrivateKey privateKey(PrivateKeyInfo info) throws IOException, GeneralSecurityException {
		String oid = info.getPrivateKeyAlgorithm().getAlgorithm().getId();
		String algorithm = oid.equals("1.2.840.10040.4.1") ? "DSA" : oid.equals("1.2.840.10045.2.1") ? "EC" : "RSA";
		return KeyFactory.getInstance(algorithm, bc).generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
	}

	public AuthenticatedSafe[] getAuthenticatedSafes() {
		return safes;
	}

	/** Builds the file from the bags given to the constructor, protected with the password. */
	public void encrypt(char[] password) throws PKCSException {
		try {
			PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
			for (KeyBag bag : keyBags)
				builder.addData(attributes(new JcaPKCS12SafeBagBuilder(bag.getPrivateKey(), encryptor(password)), bag));
			PKCS12SafeBag[] certificates = new PKCS12SafeBag[certificateBags.length];
			for (int i = 0; i < certificates.length; i++)
				certificates[i] = attributes(new JcaPKCS12SafeBagBuilder(certificateBags[i].getCertificate()), certificateBags[i]);
			builder.addEncryptedData(encryptor(password), certificates);
			pfx = builder.build(new JcePKCS12MacCalculatorBuilder(OIWObjectIdentifiers.idSHA1).setProvider(bc)
					.setIterationCount(iterationCount), password);
		} catch (Exception e) {
			throw new PKCSException("Cannot build the PKCS#12 file: " + e.getMessage());
		}
	}

	private org.bouncycastle.operator.OutputEncryptor encryptor(char[] password) throws Exception {
		return new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC).setProvider(bc)
				.setIterationCount(iterationCount).build(password);
	}

	private static PKCS12SafeBag attributes(PKCS12SafeBagBuilder builder, SafeBag bag) {
		if (bag.localKeyID != null)
			builder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(bag.localKeyID));
		if (bag.friendlyName != null)
			builder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(bag.friendlyName));
		return builder.build();
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(pfx.getEncoded(ASN1Encoding.DER));
	}
}
