// Stand-in for the missing IAIK class iaik.pkcs.pkcs10.CertificateRequest: a PKCS#10 certification request,
// parsed by BouncyCastle.
package iaik.pkcs.pkcs10;

import iaik.pkcs.PKCSParsingException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CertificateRequest {

	private final PKCS10CertificationRequest request;

	/** Reads one DER-encoded request from the stream. */
	public CertificateRequest(InputStream in) throws IOException, PKCSParsingException {
		try {
			Object obj = new ASN1InputStream(in).readObject();
			if (obj == null)
				throw new PKCSParsingException("No PKCS#10 request in the stream");
			request = new PKCS10CertificationRequest(CertificationRequest.getInstance(obj));
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new PKCSParsingException("Not a PKCS#10 request: " + e.getMessage());
		}
	}

	/** Writes the DER encoding. */
	public void writeTo(OutputStream out) throws IOException {
		out.write(request.getEncoded());
	}
}
