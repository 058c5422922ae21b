package iaik.smime;

import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class represents signed data in S/MIME format as specified by PKCS #7.
 * 
 * 
 */

public class SMimeSigned extends iaik.cms.SignedDataStream {

    private static boolean debugMode = false;

    /**
     * Used when a caller passes a null digest algorithm, and always by the four-argument
     * addSigner.
     */
    AlgorithmID digestAlgorithm = AlgorithmID.sha1;

    int flags = 0;

    static {
	debugMode = DebugCMS.getDebugMode() && debugMode;
    }

    /**
     * Requests a time-stamp for the signer info at the given index, using the
     * given TimeStampClient. Nothing happens if there is no signer info at
     * that index.
     * 
     * @param client
     *            a TimeStampClient instance
     * @param index
     *            the index of the signerInfo which should get a time-stamp
     */
    public void requestTimeStamp(TimeStampClient client, int index) {
	// An index past the end is ignored silently, while a negative index makes the Vector throw.
	if (signerInfos_.isEmpty()) {
	    return;
	} else {
	    if (index >= signerInfos_.size()) {
		return;
	    }
	}

	SignerInfo si = (SignerInfo) signerInfos_.get(index);
	if (si == null) {
	    return;
	}
	si.requestTimeStamp(client);
    }

    /**
     * Requests a time-stamp for the last signer info in the list of
     * signerInfos, using the given TimeStampClient.
     * 
     * @param client
     *            a TimeStampClient instance
     */
    public void requestTimeStamp(TimeStampClient client) {
	if (signerInfos_.isEmpty()) {
	    return;
	}
	// Time-stamps the most recently added signer.
	SignerInfo si = (SignerInfo) signerInfos_.lastElement();
	if (si == null) {
	    return;
	}

	si.requestTimeStamp(client);
    }

    /**
     * Sets the signed attributes of the given signer info: ContentType,
     * SigningTime and SMIMECapabilities. If <em>cid</em> is not
     * <em>null</em>, an SMIMEEncryptionKeyPreference attribute is added too,
     * and if <em>useAllsignedAttributes</em> is set and the key id type of
     * <em>cid</em> is 0, an attribute with OID 1.3.6.1.4.1.311.16.4 as well.
     * 
     * @param si
     *            the <code>iaik.cms.SignerInfo</code> to which the attributes
     *            are added
     * @param cid
     *            the <code>CertificateIdentifier</code> used as the preferred
     *            recipient of SMIMEEncryptionKeyPreference, or <em>null</em>
     *            to leave that attribute out
     * @param useAllsignedAttributes
     *            whether to add the attribute with OID 1.3.6.1.4.1.311.16.4
     */
    private static void buildSignerAttributes(SignerInfo si,
	    CertificateIdentifier cid, boolean useAllsignedAttributes) {
	// Array layout: [0] content type, [1] signing time, [2] S/MIME capabilities, [3] encryption
	// key preference (only with a cid), [4] the 1.3.6.1.4.1.311.16.4 attribute. The size is 3, 4
	// or 5, so no slot is left null.
	Attribute attrContentType;

	Attribute[] attributes = null;
	Attribute smimeEncryptKeyPrefAttr = null;
	Attribute signingTimeAttr = null;
	Attribute smimeCapabilitiesAttr = null;

	if (cid != null) {
	    // The extra attribute is added only for key id type 0. With type 2 the array has four
	    // slots even if useAllsignedAttributes is set.
	    if (useAllsignedAttributes && (cid.getKeyIdType() == 0)) {
		attributes = new Attribute[5];
		try {
		    ObjectID msoeOid = new ObjectID("1.3.6.1.4.1.311.16.4");

		    Attribute msoeAttr = new Attribute(msoeOid,
			    new ASN1Object[] { cid.toASN1Object() });

		    attributes[4] = msoeAttr;
		}

		catch (Exception ex) {
		    throw new InternalErrorException(
			    "Cannot add MSOE encryption cert id attribute: "
				    + ex.getMessage(), ex);
		}
	    } else {
		attributes = new Attribute[4];
	    }

	    // the context specific tag of the preferred recipient
	    int keyIdType = 0;
	    // Key id type 0 gives context tag [0] and type 2 gives [1]. Any other type fails here,
	    // even though the array was already sized for it.
	    switch (cid.getKeyIdType()) {
	    case 0:
		break;
	    case 2:
		keyIdType = 1;
		break;
	    default:
		throw new InternalErrorException(
			"Invalid recipient id for SMIMEEncryptionKeyPreference attribute: "
				+ cid.getKeyIdType());
	    }

	    try {
		ASN1Object preferredReceipient = new CON_SPEC(keyIdType, cid
			.toASN1Object(), true);

		smimeEncryptKeyPrefAttr = new Attribute(
			ObjectID.encrypKeyPref,
			new ASN1Object[] { preferredReceipient });
		attributes[3] = smimeEncryptKeyPrefAttr;

	    } catch (Exception ex) {
		throw new InternalErrorException(
			"Cannot add SMIMEEncryptionKeyPreference attribute: "
				+ ex.getMessage(), ex);
	    }
	} else {
	    attributes = new Attribute[3];
	}

	// Add contentType attribute to attributes
	attrContentType = new Attribute(ObjectID.contentType,
		new ASN1Object[] { ObjectID.cms_data });

	attributes[0] = attrContentType;

	// Signing time
	ASN1Object thisTime = (new ChoiceOfTime()).toASN1Object();

	signingTimeAttr = new Attribute(ObjectID.signingTime,
		new ASN1Object[] { thisTime });
	attributes[1] = signingTimeAttr;

	// Creates the component and adds the corresponding algorithm and key
	// length
	ConstructedType capabilities_;

	// Capabilities are listed in order of preference: triple DES, RC2 at 128, 64 and 40 bits, then
	// DES. Each entry is a SEQUENCE holding the algorithm OID and, for RC2, the key length as an
	// INTEGER.
	ConstructedType s = new iaik.asn1.SEQUENCE();
	ConstructedType main = new iaik.asn1.SEQUENCE();

	main.addComponent(AlgorithmID.des_EDE3_CBC.getAlgorithm());
	s.addComponent(main);

	main = new SEQUENCE();
	main.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
	INTEGER keyLength = new INTEGER(128);

	main.addComponent(keyLength);
	s.addComponent(main);

	main = new SEQUENCE();
	main.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
	keyLength = new INTEGER(64);
	main.addComponent(keyLength);

	s.addComponent(main);

	main = new SEQUENCE();
	main.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
	keyLength = new INTEGER(40);
	main.addComponent(keyLength);

	s.addComponent(main);

	main = new SEQUENCE();
	main.addComponent(AlgorithmID.des_CBC.getAlgorithm());
	s.addComponent(main);

	capabilities_ = s;

	smimeCapabilitiesAttr = new Attribute(ObjectID.symmetricCapabilities,
		new ASN1Object[] { capabilities_ });
	attributes[2] = smimeCapabilitiesAttr;

	// Replaces any signed attributes the signer info already had.
	si.setSignedAttributes(attributes);
    }

    /**
     * Returns a human readable string representation of this SignedData.
     * 
     * @return a human readable string representation of this SignedData.
     */
    public String toString() {
	StringBuffer strBuff = new StringBuffer();
	strBuff.append("mode: ");
	if (mode_ == SignedDataStream.IMPLICIT) {
	    strBuff.append("implicit\n");
	} else {
	    strBuff.append("explicit\n");
	}
	strBuff.append(super.toString() + "\n\n");

	return strBuff.toString();
    }

    public void writeTo(OutputStream outStr, int buffSize) throws IOException {
	// The buffer size is kept in blockSize_, so later calls to toASN1Object use it too.
	blockSize_ = buffSize;
	try {
	    // Writes a full ContentInfo wrapper, not bare SignedData. Any failure becomes an
	    // IOException holding only the message text.
	    DerCoder.encodeTo(new ContentInfoStream(this)
		    .toASN1Object(), outStr);

	} catch (Exception e) {
	    throw new IOException(e.toString());
	}
    }

    public void writeTo(OutputStream outStream) throws IOException {
	writeTo(outStream, 2048);
    }

    public ASN1Object toASN1Object() throws CMSException {
	// A negative blockSize_ means none was set. The 2048 default matches writeTo.
	if (blockSize_ < 0) {
	    blockSize_ = 2048;
	}
	return toASN1Object(blockSize_);
    }

    /** Returns the mode of the sign data stream. */
    public int getMode() {
	return mode_;
    }

    /**
     * Verifies the signature of the first signer info using the passed public
     * key.
     * 
     * @param signerPublicKey
     *            the publickey used for verification of the singed data
     * @exception SignatureException
     *                if the signature does not match
     */

    public void verify(PublicKey signerPublicKey)
	    throws SignatureException {
	// Index 0 is the first signer info added.
	verify(signerPublicKey, 0);
    }

    /**
     * Verifies the signature of the first signer info, using the signer's
     * certificate contained in this SignedData.
     * 
     * @return the signers certificate
     * @exception SignatureException
     *                if the signature in the signerInfo does not match
     */
    public X509Certificate verify() throws SignatureException {
	return verify(0);
    }

    /**
     * Adds a signer info with the standard signed attributes and no
     * SMIMEEncryptionKeyPreference attribute.
     * 
     * @param signingKey
     *            the singingKey to use
     * @param signerInfoIssuerAndSerialNumber
     *            the issuer and serial number of the signer's certificate
     * @param digestAlgorithm
     *            the digest algorithm, or <em>null</em> for the default one
     * @param signingAlgorithm
     *            the signature algorithm, or <em>null</em> for RSA encryption
     * 
     * @exception NoSuchAlgorithmException
     *                if an algorithm is not supported
     */
    public void addSigner(PrivateKey signingKey,
	    IssuerAndSerialNumber signerInfoIssuerAndSerialNumber,
	    AlgorithmID digestAlgorithm, AlgorithmID signingAlgorithm)
	    throws NoSuchAlgorithmException {
	addSigner(signingKey, signerInfoIssuerAndSerialNumber, digestAlgorithm,
		signingAlgorithm, null, false);
    }

    /**
     * Adds a signer info with the standard signed attributes, using the given
     * algorithms.
     * 
     * @param signingKey
     *            the singingKey to use
     * @param signerInfoIssuerAndSerialNumber
     *            the issuer and serial number of the signer's certificate
     * @param digestAlgorithm
     *            the digest algorithm, or <em>null</em> for the default one
     * @param signingAlgorithm
     *            the signature algorithm, or <em>null</em> for RSA encryption
     * @param recipientCertificateIdentifier
     *            the preferred recipient for the SMIMEEncryptionKeyPreference
     *            attribute, or <em>null</em>
     * @param useAllSignedAttributes
     *            whether to add the attribute with OID 1.3.6.1.4.1.311.16.4
     * 
     * @exception NoSuchAlgorithmException
     *                if an algorithm is not supported
     */
    public void addSigner(PrivateKey signingKey,
	    IssuerAndSerialNumber signerInfoIssuerAndSerialNumber,
	    AlgorithmID digestAlgorithm, AlgorithmID signingAlgorithm,
	    CertificateIdentifier recipientCertificateIdentifier,
	    boolean useAllSignedAttributes) throws NoSuchAlgorithmException {
	SignerInfo signerInfo = null;

	// A null digest algorithm falls back to this.digestAlgorithm, and a null signing algorithm to
	// rsaEncryption.
	signerInfo = new SignerInfo(signerInfoIssuerAndSerialNumber,
		digestAlgorithm != null ? digestAlgorithm : this.digestAlgorithm,
		signingAlgorithm != null ? signingAlgorithm
			: AlgorithmID.rsaEncryption, signingKey);
	buildSignerAttributes(signerInfo, recipientCertificateIdentifier,
		useAllSignedAttributes);

	addSignerInfo(signerInfo);
    }

    /**
     * Adds a signer info with the given signed attributes.
     * 
     * @param signingKey
     *            the singingKey to use
     * @param signerInfoIssuerAndSerialNumber
     *            the issuer and serial number of the signer's certificate
     * @param digestAlgorithm
     *            the digest algorithm, or <em>null</em> for the default one
     * @param signingAlgorithm
     *            the signature algorithm, or <em>null</em> for RSA encryption
     * @param signedAttributes
     *            the attributes
     * 
     * @exception NoSuchAlgorithmException
     *                if an algorithm is not supported
     */

    public void addSigner(PrivateKey signingKey,
	    IssuerAndSerialNumber signerInfoIssuerAndSerialNumber,
	    AlgorithmID digestAlgorithm, AlgorithmID signingAlgorithm,
	    Attribute[] signedAttributes) throws NoSuchAlgorithmException {

	SignerInfo signerInfo = null;
	signerInfo = new SignerInfo(signerInfoIssuerAndSerialNumber != null ? signerInfoIssuerAndSerialNumber
		: null, digestAlgorithm != null ? digestAlgorithm : this.digestAlgorithm,
		signingAlgorithm != null ? signingAlgorithm
			: AlgorithmID.rsaEncryption, signingKey);

	signerInfo.setSignedAttributes(signedAttributes);

	addSignerInfo(signerInfo);
    }

    /**
     * Adds a signer info using the default digest algorithm and the standard
     * signed attributes.
     * 
     * @param signingKey
     *            the singingKey to use
     * @param signerInfoIssuerAndSerialNumber
     *            the issuer and serial number of the signer's certificate
     * @param recipientCertificateIdentifier
     *            the preferred recipient for the SMIMEEncryptionKeyPreference
     *            attribute, or <em>null</em>
     * @param useAllSignedAttributes
     *            whether to add the attribute with OID 1.3.6.1.4.1.311.16.4
     * 
     * @exception NoSuchAlgorithmException
     *                if an algorithm is not supported
     */
    public void addSigner(PrivateKey signingKey,
	    IssuerAndSerialNumber signerInfoIssuerAndSerialNumber,
	    CertificateIdentifier recipientCertificateIdentifier,
	    boolean useAllSignedAttributes) throws NoSuchAlgorithmException {

	SignerInfo signerInfo = null;

	// Always uses this.digestAlgorithm and leaves the signature algorithm to SignerInfo's
	// three-argument constructor.
	signerInfo = new SignerInfo(
		signerInfoIssuerAndSerialNumber != null ? signerInfoIssuerAndSerialNumber
			: null, digestAlgorithm, signingKey);
	buildSignerAttributes(signerInfo, recipientCertificateIdentifier,
		useAllSignedAttributes);

	addSignerInfo(signerInfo);

    }

    /**
     * Adds a signer info using the default digest algorithm and the standard
     * signed attributes, without an SMIMEEncryptionKeyPreference attribute.
     * 
     * @param signingKey
     *            the singingKey to use
     * @param signerInfoIssuerAndSerialNumber
     *            the issuer and serial number of the signer's certificate
     * 
     * @exception NoSuchAlgorithmException
     */

    public void addSigner(PrivateKey signingKey,
	    IssuerAndSerialNumber signerInfoIssuerAndSerialNumber)
	    throws NoSuchAlgorithmException {

	// A null cid gives only the three standard signed attributes.
	addSigner(signingKey, signerInfoIssuerAndSerialNumber, null, false);

    }

    /**
     * Decodes a DER encoded ContentInfo holding SignedData from the given
     * stream.
     * 
     * @param in
     *            the stream to read from
     * @exception IOException
     *                if the content type is not SignedData or parsing fails
     */
    public void decode(InputStream in) throws IOException {

	InputStream inStr;

	// An existing DerInputStream is read from its current position instead of being wrapped again.
	if (!(in instanceof DerInputStream)) {
	    inStr = new DerInputStream(in);
	} else {
	    inStr = in;
	}

	// Reads a ContentInfo: a SEQUENCE holding the content type OID and then the [0] tagged
	// content.
	DerInputStream sequence = ((DerInputStream) inStr).readSequence();

	// the content type must be SignedData
	if (!sequence.readObjectID().equals(ObjectID.cms_signedData)) {
	    throw new IOException("Content type not SignedData!");
	}

	DerInputStream cont = sequence.readContextSpecific();

	try {
	    // Only the inner content of the [0] tag is handed to SignedDataStream.
	    super.decode(cont);
	} catch (CMSParsingException e) {

	    // The parser's message is replaced with a fixed text.
	    throw new IOException("Unable to parse SignedData!");
	}
    }

    /**
     * Constructs and parsed a DER encoded S/MIME signed data.
     * 
     * @param in
     *            the InputStream where to read the signed data from
     * @exception IOException
     *                on read error or parsing error
     */
    public SMimeSigned(InputStream in) throws IOException {
	super();
	// The stream must hold a complete ContentInfo, not bare SignedData.
	decode(in);
    }

    /**
     * Constructor with a list of digest algorithms.
     * 
     * @param in
     *            the InputStrem from where to read the signed data from
     * @param digestAlgorithms
     *            The list of digest algorithms.
     * 
     * @exception IOException
     *                see in {@link iaik.cms.SignedDataStream iaik.cms.SignedDataStream}.
     * 
     */
    public SMimeSigned(InputStream in, AlgorithmID[] digestAlgorithms)
	    throws IOException {
	// Unlike the one-argument constructor, this one leaves reading the stream to SignedDataStream.
	super(in, digestAlgorithms);
    }

    /**
     * Constructs a SignedDataStream for signing the content read from the
     * given stream in the given mode.
     * 
     * @param in
     *            the InputStream supplying the content data to be signed
     * @param mode
     *            the mode
     */
    public SMimeSigned(InputStream in, int mode) {
	super(in, mode);
    }
}
