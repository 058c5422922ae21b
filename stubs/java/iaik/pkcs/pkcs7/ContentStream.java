// Stand-in for the missing IAIK interface iaik.pkcs.pkcs7.ContentStream: a PKCS#7 content type that a
// ContentInfoStream wraps.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;

public interface ContentStream {

	ObjectID getContentType();

	ASN1Object toASN1Object() throws PKCSException;

	/** The chunk size for the content; the stand-ins write the content as one OCTET STRING and only keep it. */
	void setBlockSize(int blockSize);
}
