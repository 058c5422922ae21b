// Stand-in for the missing IAIK class iaik.pkcs.pkcs7.RecipientInfo: a PKCS#7 key-transport recipient, the
// content-encryption key encrypted with the recipient's RSA public key (PKCS#1 v1.5 or OAEP, JCE cipher).
package iaik.pkcs.pkcs7;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;

/**
 * Encrypts the content-encryption key with the recipient's public key through the key-encryption
 * algorithm's JCE cipher, passing OAEP parameters only for rsaESOAEP with its parameter set; a
 * recipient read from a message holds no public key and, when named by key identifier, no issuer,
 * so toBC refuses it.
 */
public class RecipientInfo {

	private final IssuerAndSerialNumber issuer; // null if the recipient is named by key identifier
	private final AlgorithmID keyEncryptionAlgorithm;
	private PublicKey publicKey;
	private byte[] encryptedKey;

	public RecipientInfo(X509Certificate recipient, AlgorithmID keyEncryptionAlgorithm)
			throws NoSuchAlgorithmException {
		this.issuer = new IssuerAndSerialNumber(recipient);
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.publicKey = recipient.getPublicKey();
		keyEncryptionAlgorithm.getCipherInstance();
	}

	RecipientInfo(KeyTransRecipientInfo info) throws PKCSParsingException {
		RecipientIdentifier rid = info.getRecipientIdentifier();
		issuer = rid.isTagged() ? null
				: new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(rid.getId()));
		keyEncryptionAlgorithm = Codec.toIaik(info.getKeyEncryptionAlgorithm());
		encryptedKey = info.getEncryptedKey().getOctets();
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuer;
	}

	private Cipher cipher(int mode, Key key) throws GeneralSecurityException {
		Cipher cipher = keyEncryptionAlgorithm.getCipherInstance();
		if (keyEncryptionAlgorithm.equals(AlgorithmID.rsaESOAEP) && keyEncryptionAlgorithm.getParameter() != null) {
			AlgorithmParameters params = AlgorithmParameters.getInstance("OAEP");
			try {
				params.init(DerCoder.encode(keyEncryptionAlgorithm.getParameter()));
			} catch (java.io.IOException e) {
				throw new GeneralSecurityException("Bad OAEP parameters: " + e.getMessage());
			}
			cipher.init(mode, key, params);
		} else
			cipher.init(mode, key);
		return cipher;
	}

	/** Encrypts the content-encryption key for this recipient. */
	public void encryptKey(SecretKey key) throws PKCSException {
		try {
			encryptedKey = cipher(Cipher.ENCRYPT_MODE, publicKey).doFinal(key.getEncoded());
		} catch (GeneralSecurityException e) {
			throw new PKCSException("Cannot encrypt the key: " + e);
		}
	}

	/** Decrypts the content-encryption key (its bytes, as a "RAW" key) with the recipient's private key. */
	public SecretKey decryptKey(PrivateKey key) throws InvalidKeyException, PKCSException {
		try {
			return new SecretKeySpec(cipher(Cipher.DECRYPT_MODE, key).doFinal(encryptedKey), "RAW");
		} catch (InvalidKeyException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new PKCSException("Cannot decrypt the key: " + e);
		}
	}

	KeyTransRecipientInfo toBC() throws PKCSException {
		if (encryptedKey == null || issuer == null)
			throw new PKCSException("Key not encrypted for the recipient");
		return new KeyTransRecipientInfo(new RecipientIdentifier(issuer.toBC()), Codec.toBC(keyEncryptionAlgorithm),
				new DEROctetString(encryptedKey));
	}
}
