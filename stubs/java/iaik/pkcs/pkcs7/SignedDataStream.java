// Stand-in for the missing IAIK class iaik.pkcs.pkcs7.SignedDataStream: PKCS#7 SignedData. Encoding reads the
// content from the input stream and signs it with BouncyCastle's CMSSignedDataGenerator (content inside in
// IMPLICIT mode, left out in EXPLICIT mode, or a digest given from outside); decoding parses with
// BouncyCastle and verifies a signer over the enclosed content or the content read through getInputStream.
// The stand-in keeps the content in memory. verifyAndValidate is the toolkit's addition: verify, then
// validate the signer certificate with its CertVerifier.
package iaik.pkcs.pkcs7;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.x509.CertVerifier;
import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

public class SignedDataStream implements ContentStream {

	public static final int IMPLICIT = 1;
	public static final int EXPLICIT = 2;

	protected Vector signer_infos = new Vector();
	protected int mode = IMPLICIT;
	protected int block_size = -1;

	private InputStream input;
	private final ByteArrayOutputStream content = new ByteArrayOutputStream(); // content read so far
	private final Map<AlgorithmID, byte[]> digests = new HashMap<>();
	private X509Certificate[] certificates;
	private X509CRL[] crls;
	private SignedData parsed;

	protected SignedDataStream() {
	}

	/** For encoding: signs the data read from the stream; mode IMPLICIT or EXPLICIT. */
	public SignedDataStream(InputStream data, int mode) {
		this.input = data;
		this.mode = mode;
	}

	/** For a signature over content sent apart: the content is read from the stream, the signature by decode. */
	public SignedDataStream(InputStream data, AlgorithmID[] digestAlgorithms) throws IOException {
		// This stub ignores the digest algorithms. IAIK instead digests the content with them
		// while it is read. Here the content is kept, and BouncyCastle digests it when a signer is
		// verified.
		this(data, EXPLICIT);
	}

	public ObjectID getContentType() {
		return ObjectID.pkcs7_signedData;
	}

	public void setBlockSize(int blockSize) {
		block_size = blockSize;
	}

	public void setInputStream(InputStream in) {
		input = in;
		content.reset();
	}

	/** The content; what is read from this stream is kept for signing and verifying. */
	public InputStream getInputStream() {
		if (input == null)
			return null;
		return new FilterInputStream(input) {
			public int read() throws IOException {
				int b = in.read();
				if (b >= 0)
					content.write(b);
				return b;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = in.read(b, off, len);
				if (n > 0)
					content.write(b, off, n);
				return n;
			}

			public long skip(long n) throws IOException {
				return Math.max(0, read(new byte[(int) Math.min(n, 8192)]));
			}
		};
	}

	/** All the content: what was read through getInputStream and the rest of the input. */
	byte[] content() throws IOException {
		if (input != null)
			input.transferTo(content);
		return content.toByteArray();
	}

	public void setCertificates(X509Certificate[] certificates) {
		this.certificates = certificates;
	}

	public X509Certificate[] getCertificates() {
		return certificates;
	}

	public void setCRLs(X509CRL[] crls) {
		this.crls = crls;
	}

	public X509CRL[] getCRLs() {
		return crls;
	}

	public void addSignerInfo(SignerInfo info) throws NoSuchAlgorithmException {
		MessageDigest.getInstance(info.getDigestAlgorithm().getImplementationName());
		signer_infos.addElement(info);
	}

	public SignerInfo[] getSignerInfos() {
		SignerInfo[] infos = new SignerInfo[signer_infos.size()];
		signer_infos.copyInto(infos);
		return infos;
	}

	/** Signs with this digest of the content (computed elsewhere) for the signers using the algorithm. */
	public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digest) {
		digests.put(digestAlgorithm, digest);
	}

	public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException, IOException {
		byte[] digest = digests.get(digestAlgorithm);
		return digest != null ? digest
				: MessageDigest.getInstance(digestAlgorithm.getImplementationName()).digest(content());
	}

	public ASN1Object toASN1Object() throws PKCSException {
		return toASN1Object(block_size);
	}

	public ASN1Object toASN1Object(int blockSize) throws PKCSException {
		return Codec.toIaik(generate().toASN1Structure().getContent());
	}

	/** Signs the content with BouncyCastle. */
	CMSSignedData generate() throws PKCSException {
		try {
			byte[] data = content();
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			for (Object info : signer_infos)
				gen.addSignerInfoGenerator(((SignerInfo) info).generator(digests));
			if (certificates != null)
				gen.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
			if (crls != null)
				gen.addCRLs(new JcaCRLStore(Arrays.asList(crls)));
			CMSSignedData signed = gen.generate(input == null && data.length == 0 ? new CMSAbsentContent()
					: new CMSProcessableByteArray(data), mode == IMPLICIT);
			return SignerInfo.addTimeStamps(signed, signer_infos);
		} catch (IOException | GeneralSecurityException | CMSException | OperatorCreationException
				| TimeStampException e) {
			throw new PKCSException(e.toString());
		}
	}

	/** Reads a SignedData (without ContentInfo around it). */
	public void decode(InputStream in) throws PKCSParsingException, IOException {
		try {
			parsed = SignedData.getInstance(Codec.read(in));
			signer_infos.clear();
			for (ASN1Encodable info : parsed.getSignerInfos())
				signer_infos.addElement(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(info)));
			List<X509Certificate> certs = new ArrayList<>();
			if (parsed.getCertificates() != null)
				for (ASN1Encodable c : parsed.getCertificates())
					if (c.toASN1Primitive() instanceof org.bouncycastle.asn1.ASN1Sequence)
						certs.add(new X509Certificate(Certificate.getInstance(c).getEncoded()));
			certificates = certs.toArray(new X509Certificate[0]);
			List<X509CRL> list = new ArrayList<>();
			if (parsed.getCRLs() != null)
				for (ASN1Encodable c : parsed.getCRLs())
					list.add(new X509CRL(c.toASN1Primitive().getEncoded()));
			crls = list.toArray(new X509CRL[0]);
		} catch (IllegalArgumentException | ClassCastException | GeneralSecurityException e) {
			throw new PKCSParsingException("Not a SignedData: " + e.getMessage());
		}
		ASN1Encodable enclosed = parsed.getEncapContentInfo().getContent();
		if (enclosed != null) {
			mode = IMPLICIT;
			setInputStream(new ByteArrayInputStream(ASN1OctetString.getInstance(enclosed).getOctets()));
		}
	}

	private SignerInformation signer(int index) throws SignatureException {
		if (parsed == null || index < 0 || index >= signer_infos.size())
			throw new SignatureException("No signer " + index);
		try {
			ContentInfo info = new ContentInfo(CMSObjectIdentifiers.signedData, parsed);
			CMSSignedData cms = parsed.getEncapContentInfo().getContent() != null ? new CMSSignedData(info)
					: new CMSSignedData(new CMSProcessableByteArray(content()), info);
			return new ArrayList<>(cms.getSignerInfos().getSigners()).get(index);
		} catch (CMSException | IOException e) {
			throw new SignatureException(e.getMessage());
		}
	}

	/** Verifies the signer at the index with the public key. */
	public SignerInfo verify(PublicKey key, int index) throws SignatureException {
		SignerInformation signer = signer(index);
		try {
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(key)))
				throw new SignatureException("Signature verification failed");
		} catch (CMSException | OperatorCreationException e) {
			throw new SignatureException("Signature verification failed: " + e.getMessage());
		}
		return (SignerInfo) signer_infos.elementAt(index);
	}

	/** Verifies the signer at the index with its certificate from the certificates included; returns that. */
	public X509Certificate verify(int index) throws SignatureException {
		X509Certificate cert = certificate(index);
		verify(cert.getPublicKey(), index);
		return cert;
	}

	private X509Certificate certificate(int index) throws SignatureException {
		if (index >= 0 && index < signer_infos.size() && certificates != null) {
			IssuerAndSerialNumber issuer = ((SignerInfo) signer_infos.elementAt(index)).issuer;
			for (X509Certificate c : certificates)
				if (issuer != null && issuer.isIssuerOf(c))
					return c;
		}
		throw new SignatureException("Certificate of signer " + index + " not included");
	}

	/** Verifies the signature of the signer of the certificate, then validates the certificate. */
	public SignerInfo verifyAndValidate(X509Certificate signer, CertVerifier verifier)
			throws RevocationWarningException, TimeStampException, CertificationException, SignatureException {
		for (int i = 0; i < signer_infos.size(); i++) {
			IssuerAndSerialNumber issuer = ((SignerInfo) signer_infos.elementAt(i)).issuer;
			if (issuer != null && issuer.isIssuerOf(signer)) {
				SignerInfo info = verify(signer.getPublicKey(), i);
				verifier.validate(signer);
				return info;
			}
		}
		throw new SignatureException("No signer with this certificate");
	}

	/** Verifies the signer at the index with its included certificate, then validates that certificate. */
	public X509Certificate verifyAndValidate(int index, CertVerifier verifier)
			throws RevocationWarningException, TimeStampException, CertificationException, SignatureException {
		X509Certificate cert = verify(index);
		verifier.validate(cert);
		return cert;
	}
}
