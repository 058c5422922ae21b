// Stand-in helper of the iaik.pkcs.pkcs7 stand-ins (no IAIK class of its own): moves ASN.1 values between the
// iaik.asn1 stand-ins and BouncyCastle's ASN.1 classes through their DER encodings.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import java.io.IOException;
import java.io.InputStream;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

final class Codec {

	private Codec() {
	}

	static ASN1Object toIaik(ASN1Encodable obj) throws PKCSException {
		try {
			return DerCoder.decode(obj.toASN1Primitive().getEncoded(ASN1Encoding.DER));
		} catch (IOException | CodingException e) {
			throw new PKCSException(e.getMessage());
		}
	}

	static AlgorithmID toIaik(AlgorithmIdentifier alg) throws PKCSParsingException {
		try {
			return new AlgorithmID(toIaik((ASN1Encodable) alg));
		} catch (PKCSException | CodingException e) {
			throw new PKCSParsingException(e.getMessage());
		}
	}

	static AlgorithmIdentifier toBC(AlgorithmID alg) {
		return AlgorithmIdentifier.getInstance(DerCoder.encode(alg.toASN1Object()));
	}

	static ASN1Encodable toBC(ASN1Object obj) {
		try {
			return ASN1Primitive.fromByteArray(DerCoder.encode(obj));
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Reads the next ASN.1 object (DER or BER) from the stream. */
	static ASN1Primitive read(InputStream in) throws PKCSParsingException, IOException {
		ASN1Primitive obj = new ASN1InputStream(in).readObject();
		if (obj == null)
			throw new PKCSParsingException("No ASN.1 object in the stream");
		return obj;
	}
}
