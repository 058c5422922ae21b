// Stand-in for the missing IAIK class iaik.pkcs.pkcs7.SignerInfo: one signer of a SignedData, either to be
// made (key, digest and signature algorithm, authenticated attributes; BouncyCastle's SignerInfoGenerator
// signs, through the provider "Entrust" for a key only that provider takes) or read from a message. A requested time stamp is fetched once the signature value exists and
// added as the unsigned attribute signatureTimeStampToken (RFC 3161).
package iaik.pkcs.pkcs7;

import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampClient;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jcajce.io.OutputStreamFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Holds one signer: a new one becomes a BouncyCastle SignerInfoGenerator built from its key,
 * algorithms and attributes, with a preset digest taking the content's place and the "Entrust"
 * provider used when the JCA builder fails; addTimeStamps then matches signers by issuer and
 * serial number and adds a signatureTimeStampToken attribute.
 */
public class SignerInfo {

	final IssuerAndSerialNumber issuer; // null if a read signer is named by key identifier
	private AlgorithmID digestAlgorithm;
	private AlgorithmID signatureAlgorithm;
	private PrivateKey privateKey;
	private Attribute[] authenticatedAttributes;
	private TimeStampClient timeStampClient;

	public SignerInfo(IssuerAndSerialNumber issuer, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
		this(issuer, digestAlgorithm, AlgorithmID.rsaEncryption, privateKey);
	}

	public SignerInfo(IssuerAndSerialNumber issuer, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
			PrivateKey privateKey) {
		this.issuer = issuer;
		this.digestAlgorithm = digestAlgorithm;
		this.signatureAlgorithm = signatureAlgorithm;
		this.privateKey = privateKey;
	}

	/**
	 * A signer read from a message keeps only its issuer in this stub, so its digest and signature
	 * algorithms, key and authenticated attributes stay null and getDigestAlgorithm gives null,
	 * unlike IAIK, whose decoded SignerInfo returns them.
	 */
	SignerInfo(org.bouncycastle.asn1.cms.SignerInfo info) {
		issuer = info.getSID().isTagged() ? null
				: new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(info.getSID().getId()));
	}

	public void setAuthenticatedAttributes(Attribute[] attributes) {
		authenticatedAttributes = attributes;
	}

	/** Asks the client for a time stamp on the signature value when the SignedData is encoded. */
	public void requestTimeStamp(TimeStampClient tsc) {
		timeStampClient = tsc;
	}

	AlgorithmID getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/** A BouncyCastle generator for this signer; a digest given in digests for its algorithm replaces the content's. */
	SignerInfoGenerator generator(Map<AlgorithmID, byte[]> digests)
			throws OperatorCreationException, CertificateEncodingException {
		DigestCalculatorProvider calculators = new JcaDigestCalculatorProviderBuilder().build();
		byte[] preset = digests.get(digestAlgorithm);
		if (preset != null)
			calculators = alg -> new DigestCalculator() {
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return alg;
				}

				public OutputStream getOutputStream() {
					return OutputStream.nullOutputStream();
				}

				public byte[] getDigest() {
					return preset.clone();
				}
			};
		JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(calculators);
		if (authenticatedAttributes == null)
			builder.setDirectSignature(true);
		else
			builder.setSignedAttributeGenerator(params -> {
				ASN1EncodableVector v = new ASN1EncodableVector();
				for (Attribute a : authenticatedAttributes)
					v.add(org.bouncycastle.asn1.cms.Attribute.getInstance(Codec.toBC(a.toASN1Object())));
				byte[] digest = (byte[]) params.get(CMSAttributeTableGenerator.DIGEST);
				v.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest,
						new DERSet(new DEROctetString(digest))));
				return new AttributeTable(v);
			});
		String name = digestAlgorithm.getImplementationName().replace("-", "") + "with" + signatureAlgorithm.getName();
		ContentSigner signer;
		try {
			signer = new JcaContentSignerBuilder(name).build(privateKey);
		} catch (OperatorCreationException e) {
			signer = toolkitSigner(name, digestAlgorithm.getImplementationName() + "/" + signatureAlgorithm.getName(), e);
		}
		return builder.build(signer, new JcaX509CertificateHolder(issuer.certificate));
	}

	/** Signs with the provider "Entrust" (e.g. "SHA-1/RSA"), the only one that takes a user's key from a credential store. */
	private ContentSigner toolkitSigner(String name, String toolkitName, OperatorCreationException failure)
			throws OperatorCreationException {
		try {
			Signature signature = Signature.getInstance(toolkitName, "Entrust");
			signature.initSign(privateKey);
			AlgorithmIdentifier id = new DefaultSignatureAlgorithmIdentifierFinder().find(name);
			return new ContentSigner() {
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return id;
				}

				public OutputStream getOutputStream() {
					return OutputStreamFactory.createStream(signature);
				}

				public byte[] getSignature() {
					try {
						return signature.sign();
					} catch (SignatureException e) {
						throw new RuntimeOperatorException("Cannot sign: " + e.getMessage(), e);
					}
				}
			};
		} catch (GeneralSecurityException e) {
			throw failure;
		}
	}

	/** Adds the time stamps the signers asked for to the signed data BouncyCastle made. */
	static CMSSignedData addTimeStamps(CMSSignedData signed, List<?> signers) throws TimeStampException {
		List<SignerInformation> result = new ArrayList<>();
		boolean changed = false;
		for (SignerInformation info : signed.getSignerInfos()) {
			for (Object o : signers) {
				SignerInfo s = (SignerInfo) o;
				if (s.timeStampClient != null && s.issuer != null && info.getSID().getSerialNumber() != null
						&& s.issuer.toBC().getSerialNumber().getValue().equals(info.getSID().getSerialNumber())
						&& s.issuer.toBC().getName().equals(info.getSID().getIssuer())) {
					byte[] token = s.timeStampClient.getTimeStampToken(info.getSignature());
					try {
						info = SignerInformation.replaceUnsignedAttributes(info, new AttributeTable(
								new org.bouncycastle.asn1.cms.Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
										new DERSet(ASN1Primitive.fromByteArray(token)))));
					} catch (java.io.IOException e) {
						throw new TimeStampException("Bad time stamp token: " + e.getMessage());
					}
					changed = true;
				}
			}
			result.add(info);
		}
		return changed ? CMSSignedData.replaceSigners(signed, new SignerInformationStore(result)) : signed;
	}
}
