// Stand-in for the missing IAIK class iaik.pkcs.pkcs7.ContentInfoStream: the PKCS#7 ContentInfo
// SEQUENCE { contentType, [0] EXPLICIT content } around a content stream.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.PKCSException;
import java.io.IOException;
import java.io.OutputStream;

public class ContentInfoStream {

	private final ContentStream content;

	public ContentInfoStream(ContentStream content) {
		this.content = content;
	}

	public ASN1Object toASN1Object() throws PKCSException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(content.getContentType());
		seq.addComponent(new CON_SPEC(0, content.toASN1Object()));
		return seq;
	}

	public void writeTo(OutputStream os) throws IOException {
		try {
			DerCoder.encodeTo(toASN1Object(), os);
		} catch (PKCSException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
