// Stand-in for the missing IAIK class iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream: PKCS#7
// SignedAndEnvelopedData (content type 4), a SignedDataStream whose content is encrypted for the
// recipients as in EnvelopedDataStream and whose signature values are encrypted again with the
// content-encryption key (PKCS#7 section 11). BouncyCastle has no class for this type: the signers come from
// the SignedData BouncyCastle makes, and the structure is put together with its ASN.1 classes.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.SignedData;

public class SignedAndEnvelopedDataStream extends SignedDataStream {

	private static final ObjectID SIGNED_AND_ENVELOPED_DATA = new ObjectID("1.2.840.113549.1.7.4",
			"PKCS#7 signedAndEnvelopedData");

	private final EnvelopedDataStream enveloped;

	public SignedAndEnvelopedDataStream(InputStream in, AlgorithmID contentEncryptionAlgorithm, int keyLength)
			throws NoSuchAlgorithmException {
		super(in, EXPLICIT);
		enveloped = new EnvelopedDataStream(null, contentEncryptionAlgorithm, keyLength);
	}

	public ObjectID getContentType() {
		return SIGNED_AND_ENVELOPED_DATA;
	}

	public void addRecipientInfo(RecipientInfo info) {
		enveloped.addRecipientInfo(info);
	}

	public ASN1Object toASN1Object(int blockSize) throws PKCSException {
		try {
			byte[] data = content();
			SignedData signed = SignedData.getInstance(generate().toASN1Structure().getContent());
			EncryptedContentInfoStream eci = enveloped.encrypted_content_info;
			eci.input = new ByteArrayInputStream(data);
			EnvelopedData env = enveloped.toBC();
			ASN1EncodableVector signers = new ASN1EncodableVector();
			for (ASN1Encodable e : signed.getSignerInfos()) {
				org.bouncycastle.asn1.cms.SignerInfo s = org.bouncycastle.asn1.cms.SignerInfo.getInstance(e);
				signers.add(new org.bouncycastle.asn1.cms.SignerInfo(s.getSID(), s.getDigestAlgorithm(),
						s.getAuthenticatedAttributes(), s.getDigestEncryptionAlgorithm(),
						new DEROctetString(eci.encrypt(s.getEncryptedDigest().getOctets())),
						s.getUnauthenticatedAttributes()));
			}
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new ASN1Integer(1));
			v.add(env.getRecipientInfos());
			v.add(signed.getDigestAlgorithms());
			v.add(env.getEncryptedContentInfo());
			if (signed.getCertificates() != null)
				v.add(new DERTaggedObject(false, 0, signed.getCertificates()));
			if (signed.getCRLs() != null)
				v.add(new DERTaggedObject(false, 1, signed.getCRLs()));
			v.add(new DERSet(signers));
			return Codec.toIaik(new DERSequence(v));
		} catch (IOException | GeneralSecurityException e) {
			throw new PKCSException(e.toString());
		}
	}
}
