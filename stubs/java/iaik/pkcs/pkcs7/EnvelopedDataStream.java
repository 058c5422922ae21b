// Stand-in for the missing IAIK class iaik.pkcs.pkcs7.EnvelopedDataStream: PKCS#7 EnvelopedData with
// key-transport recipients. A new one makes a random content-encryption key (JCE KeyGenerator, default
// length for a length <= 0) and IV; encoding encrypts that key for every recipient and the content. The
// structure is built and read with BouncyCastle's ASN.1 classes.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyIdentifier;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;

public class EnvelopedDataStream implements ContentStream {

	protected int block_size = -1;
	protected EncryptedContentInfoStream encrypted_content_info;
	protected SecretKey symmetric_key;
	protected Vector recipient_infos = new Vector();

	protected EnvelopedDataStream() {
	}

	public EnvelopedDataStream(InputStream in, AlgorithmID contentEncryptionAlgorithm, int keyLength)
			throws NoSuchAlgorithmException {
		AlgorithmID algorithm = (AlgorithmID) contentEncryptionAlgorithm.clone();
		KeyGenerator generator = algorithm.getKeyGeneratorInstance();
		if (keyLength > 0)
			generator.init(keyLength);
		symmetric_key = generator.generateKey();
		encrypted_content_info = new EncryptedContentInfoStream(ObjectID.pkcs7_data, in);
		encrypted_content_info.setupCipher(algorithm, symmetric_key);
	}

	public ObjectID getContentType() {
		return ObjectID.pkcs7_envelopedData;
	}

	public void setBlockSize(int blockSize) {
		block_size = blockSize;
	}

	public void addRecipientInfo(RecipientInfo info) {
		recipient_infos.addElement(info);
	}

	public void setRecipientInfos(RecipientInfo[] infos) {
		recipient_infos = new Vector();
		for (RecipientInfo info : infos)
			recipient_infos.addElement(info);
	}

	public RecipientInfo[] getRecipientInfos() {
		RecipientInfo[] infos = new RecipientInfo[recipient_infos.size()];
		recipient_infos.copyInto(infos);
		return infos;
	}

	/** The index of the recipient the identifier names, -1 if none. */
	public int getRecipientInfoIndex(KeyIdentifier id) {
		for (int i = 0; i < recipient_infos.size(); i++)
			if (id.equals(((RecipientInfo) recipient_infos.elementAt(i)).getIssuerAndSerialNumber()))
				return i;
		return -1;
	}

	/** The decrypted content once the key is set up, else null. */
	public InputStream getInputStream() {
		return encrypted_content_info == null ? null : encrypted_content_info.getInputStream();
	}

	public ASN1Object toASN1Object() throws PKCSException {
		return toASN1Object(block_size);
	}

	public ASN1Object toASN1Object(int blockSize) throws PKCSException {
		return Codec.toIaik(toBC());
	}

	/** Encrypts the content-encryption key for every recipient and builds the BouncyCastle structure. */
	EnvelopedData toBC() throws PKCSException {
		ASN1EncodableVector recipients = new ASN1EncodableVector();
		for (Object o : recipient_infos) {
			RecipientInfo info = (RecipientInfo) o;
			if (symmetric_key != null)
				info.encryptKey(symmetric_key);
			recipients.add(new org.bouncycastle.asn1.cms.RecipientInfo(info.toBC()));
		}
		return new EnvelopedData(null, new DERSet(recipients), encrypted_content_info.toBC(), (DERSet) null);
	}

	/** Reads an EnvelopedData (without ContentInfo around it); only key-transport recipients are kept. */
	public void decode(InputStream in) throws PKCSParsingException, IOException {
		try {
			EnvelopedData data = EnvelopedData.getInstance(Codec.read(in));
			recipient_infos = new Vector();
			for (ASN1Encodable r : data.getRecipientInfos()) {
				ASN1Encodable info = org.bouncycastle.asn1.cms.RecipientInfo.getInstance(r).getInfo();
				if (info instanceof KeyTransRecipientInfo)
					recipient_infos.addElement(new RecipientInfo((KeyTransRecipientInfo) info));
			}
			encrypted_content_info = new EncryptedContentInfoStream(data.getEncryptedContentInfo());
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new PKCSParsingException("Not an EnvelopedData: " + e.getMessage());
		}
	}
}
