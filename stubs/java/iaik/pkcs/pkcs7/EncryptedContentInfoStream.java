// Stand-in for the missing IAIK class iaik.pkcs.pkcs7.EncryptedContentInfoStream: the PKCS#7
// EncryptedContentInfo, content encrypted or decrypted with a JCE cipher (the JDK's, else BouncyCastle's,
// see AlgorithmID.getCipherInstance). The stand-in keeps the content in memory.
package iaik.pkcs.pkcs7;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

public class EncryptedContentInfoStream {

	private final ObjectID contentType;
	InputStream input; // content to encrypt
	private AlgorithmID algorithm;
	private Key key;
	private AlgorithmParameterSpec spec;
	private AlgorithmParameters parameters;
	private byte[] encrypted; // read from a message
	private byte[] decrypted;

	public EncryptedContentInfoStream(ObjectID contentType, InputStream in) {
		this.contentType = contentType;
		this.input = in;
	}

	EncryptedContentInfoStream(EncryptedContentInfo info) throws PKCSParsingException {
		contentType = new ObjectID(info.getContentType().getId());
		algorithm = Codec.toIaik(info.getContentEncryptionAlgorithm());
		encrypted = info.getEncryptedContent() != null ? info.getEncryptedContent().getOctets() : new byte[0];
	}

	public AlgorithmID getContentEncryptionAlgorithm() {
		return algorithm;
	}

	/** Sets up encryption with this algorithm (its parameters already set), key and parameters. */
	public void setupCipher(AlgorithmID algorithm, Key key, AlgorithmParameterSpec spec)
			throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		this.algorithm = algorithm;
		this.key = new SecretKeySpec(key.getEncoded(), algorithm.getName());
		this.spec = spec;
		algorithm.getCipherInstance().init(Cipher.ENCRYPT_MODE, this.key, spec);
	}

	/** Sets up encryption with a random IV (or other parameters) of the cipher, written into the algorithm. */
	void setupCipher(AlgorithmID algorithm, Key key) throws NoSuchAlgorithmException {
		this.algorithm = algorithm;
		this.key = new SecretKeySpec(key.getEncoded(), algorithm.getName());
		try {
			Cipher cipher = algorithm.getCipherInstance();
			cipher.init(Cipher.ENCRYPT_MODE, this.key);
			parameters = cipher.getParameters();
			if (parameters != null)
				algorithm.setParameter(DerCoder.decode(parameters.getEncoded("ASN.1")));
		} catch (GeneralSecurityException | IOException | CodingException e) {
			throw new NoSuchAlgorithmException(algorithm.getName() + ": " + e.getMessage(), e);
		}
	}

	/** Decrypts the content read from a message with the content-encryption key and the parameters. */
	public void setupCipher(Key key, AlgorithmParameterSpec spec) throws GeneralSecurityException {
		this.key = new SecretKeySpec(key.getEncoded(), algorithm.getName());
		this.spec = spec;
		decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = algorithm.getCipherInstance();
		if (parameters != null)
			cipher.init(mode, key, parameters);
		else
			cipher.init(mode, key, spec);
		return cipher;
	}

	/** Encrypts with the content-encryption key and parameters. */
	byte[] encrypt(byte[] data) throws GeneralSecurityException {
		return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
	}

	/** The decrypted content, null before setupCipher(Key, spec). */
	InputStream getInputStream() {
		return decrypted == null ? null : new ByteArrayInputStream(decrypted);
	}

	EncryptedContentInfo toBC() throws PKCSException {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (input != null) // readAllBytes would ask for 0 bytes at a full buffer's end: PKCS7EncodeStream refuses that
				input.transferTo(data);
			return new EncryptedContentInfo(new ASN1ObjectIdentifier(contentType.getID()), Codec.toBC(algorithm),
					new BEROctetString(encrypt(data.toByteArray())));
		} catch (IOException | GeneralSecurityException e) {
			throw new PKCSException(e.toString());
		}
	}
}
