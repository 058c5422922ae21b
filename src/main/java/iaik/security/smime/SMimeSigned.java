package iaik.security.smime;

import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class implements an extended SignedDataStream to encapsulate signed data.<br/>
 * SMimeSigned supports timestamping.
 *
 * @see iaik.pkcs.pkcs7.SignedDataStream
 */

public class SMimeSigned extends SignedDataStream {

  /**
   * The default signer index.
   */
  int defaultSignerIndex = 0;

  /**
   * Used digest algorithm.
   */
  AlgorithmID digestAlgorithm = AlgorithmID.sha;


  /**
   * Requests a time stamp for the signerInfo at the given index.
   * Nothing happens if there is no such signerInfo.
   *
   * @param tsc              time-stamping client to use.
   * @param signerIndex      index of the related signerInfo.
   */
  public void requestTimeStamp(TimeStampClient tsc, int signerIndex) {
    if (signer_infos.isEmpty() == true) {
      return;
    }

    // Only indexes at or past the size are ignored; a negative signerIndex is passed on to get().
    if (signerIndex >= signer_infos.size()) {
      return;
    }

    SignerInfo signerInfo = (SignerInfo) signer_infos.get(signerIndex);
    // A null entry gets no time stamp.
    if (signerInfo == null) {
      return;
    }

    signerInfo.requestTimeStamp(tsc);
  }

  /**
   * Requests a time stamp for the last signerInfo.
   * Nothing happens if there is no signerInfo.
   *
   * @param tsc              time-stamping client to use.
   */
  public void requestTimeStamp(TimeStampClient tsc) {
    // lastElement() throws on an empty list, so the empty case has to return first.
    if (signer_infos.isEmpty() == true) {
      return;
    }

    SignerInfo signerInfo = (SignerInfo) signer_infos.lastElement();
    if (signerInfo == null) {
      return;
    }

    signerInfo.requestTimeStamp(tsc);
  }


  public String toString() {
    StringBuffer strBuffer = new StringBuffer();
    strBuffer.append("mode: ");
    // Mode 1 prints as implicit and every other value as explicit, as in getMode().
    if (mode == 1) {
      strBuffer.append("implicit\n");
    } else{
      strBuffer.append("explicit\n");
    }
    strBuffer.append(super.toString() + "\n\n");
    return strBuffer.toString();
  }


  ///////////////////////////////
  // member functions for encoding
  ///////////////////////////////

  /**
   * Writes the binary DER encoded signed data to the given output stream.
   *
   * @param out the output stream to write the data to.
   * @param block_size the block size to use.
   * @exception IOException if writing to the output stream fails.
   */
  public void writeTo(OutputStream out, int block_size) throws IOException {
    // The block size stays in the field, so a later toASN1Object() without arguments reuses it.
    this.block_size = block_size;
    try {
      ASN1Object asn1Object = new ContentInfoStream(this).toASN1Object();
      DerCoder.encodeTo(asn1Object, out);
    }catch (Exception ex) {
      // Any failure, including a PKCSException, becomes an IOException that keeps only the
      // exception's text.
      throw new IOException(ex.toString());
    }
  }


  /**
   * Writes the binary DER encoded signed data to the given output stream.
   *
   * @param out - the output stream to write the data to.
   * @exception IOException - if writing to the output stream fails.
   */
  public void writeTo(OutputStream out) throws IOException {
     // Default block size of 2048.
     writeTo(out, 2048);
  }


  public ASN1Object toASN1Object() throws PKCSException {
    // Only a negative block size is replaced by 2048; zero is passed on as it is.
    if (block_size < 0) {
      block_size = 2048;
    }
    return toASN1Object(block_size);
  }


  public byte[] toByteArray() throws PKCSException {
    // Like writeTo, this wraps the SignedData in a ContentInfo, the same outer structure decode()
    // expects.
    ASN1Object asn1Object = new ContentInfoStream(this).toASN1Object();
    return DerCoder.encode(asn1Object);
  }


  //////////////////////////////
  // Further member functions
  //////////////////////////////

  /**
   * Returns the mode of this SMimeSigned.
   *
   * @return the mode (1 for implicit, otherwise explicit).
   */
  public int getMode() {
    return mode;
  }


  /**
   * Verifies this SMimeSigned using the signature verification key given.
   *
   * @param pubKey the public key to use to verify the SignedData.
   * @throws SignatureException if the signature of this SMimeSigned is not valid,
   *  or the specified key does not match the signers key.
   */
  public void verify(PublicKey pubKey) throws SignatureException {
    // This class never changes defaultSignerIndex from 0, so the first signer info is verified.
    verify(pubKey, defaultSignerIndex);
  }


  /**
   * Verifies this SMimeSigned.
   * Assuming that the signing certificate is in the certificate list, so we search the
   * signing certificate and the use its public key for signature verification.
   *
   * @return the signing certificate that was found and used for verification.
   * @throws SignatureException if the signature of this SMimeSigned is not valid,
   *  or the signing certificate was not found.
   */
  public X509Certificate verify() throws SignatureException {
    return verify(defaultSignerIndex);
  }


  /**
   * Adds a signer to the signer_infos.
   *
   * @param pk the private key to use for signing.
   * @param signer the issuer of the corresponding certificate and its serialnumber.
   * @throws InvalidKeyException if the key algorithm is not RSA, DSA or ECDSA.
   */
  public void addSigner(PrivateKey pk, IssuerAndSerialNumber signer)
    throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {


    // create the authenticatedAttributes to be included in signature

    // create content-type attribute to be included
    Attribute contentType_in = new Attribute(ObjectID.contentType,
                                             new ASN1Object[] { ObjectID.pkcs7_data });

    // create signing-time attribute to be included
    ASN1Object[] signingTime_in = new ASN1Object[] { new ChoiceOfTime().toASN1Object() };
    Attribute signingTime = new Attribute(ObjectID.signingTime, signingTime_in);

    // create SMimeCapability attribute
    SEQUENCE smimeCapabilities = new SEQUENCE();
    // 1. des_EDE3_CBC
    SEQUENCE smimeCapability = new SEQUENCE();
    // Capabilities are listed in order of preference: triple DES, then RC2 with 128, 64 and 40 bit
    // keys, then single DES.
    smimeCapability.addComponent(AlgorithmID.des_EDE3_CBC.getAlgorithm());
    smimeCapabilities.addComponent(smimeCapability);
    // 2. rc2_CBC with parameter 128
    smimeCapability = new SEQUENCE();
    smimeCapability.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
    // For RC2 the INTEGER is the key length in bits.
    smimeCapability.addComponent(new INTEGER(128));
    smimeCapabilities.addComponent(smimeCapability);
    // 3. rc2_CBC with parameter 64
    smimeCapability = new SEQUENCE();
    smimeCapability.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
    smimeCapability.addComponent(new INTEGER(64));
    smimeCapabilities.addComponent(smimeCapability);
    // 4. rc2_CBC with parameter 40
    smimeCapability = new SEQUENCE();
    smimeCapability.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
    smimeCapability.addComponent(new INTEGER(40));
    smimeCapabilities.addComponent(smimeCapability);
    // 5. des_CBC
    smimeCapability = new SEQUENCE();
    smimeCapability.addComponent(AlgorithmID.des_CBC.getAlgorithm());
    smimeCapabilities.addComponent(smimeCapability);

    // These become authenticated attributes, so the signature covers them together with the
    // content digest.
    Attribute smimeCapabilities_in =
      new Attribute(ObjectID.symmetricCapabilities, new ASN1Object[]{ smimeCapabilities });

    // create authenticatedAttributes
    Attribute[] authenticatedAttributes_in =
      new Attribute[] { contentType_in, signingTime, smimeCapabilities_in };

    // now create the signer_info to add
    SignerInfo signerInfo;
    // The key algorithm name must match exactly. Any other name, such as "EC", ends in the
    // InvalidKeyException below.
    if (pk.getAlgorithm().equals("RSA")) {
      signerInfo = new SignerInfo(signer, digestAlgorithm, pk);
    } else if (pk.getAlgorithm().equals("DSA")) {
      // For DSA and ECDSA the signature algorithm is fixed and does not follow digestAlgorithm.
      signerInfo = new SignerInfo(signer, digestAlgorithm, AlgorithmID.dsaX957, pk);
    } else if(pk.getAlgorithm().equals("ECDSA")) {
      signerInfo = new SignerInfo(signer, digestAlgorithm, AlgorithmID.ecdsaWithSHA1, pk);
    } else {
      throw new InvalidKeyException("Invalid key algorithm: " + pk.getAlgorithm());
    }

    signerInfo.setAuthenticatedAttributes(authenticatedAttributes_in);
    addSignerInfo(signerInfo);
  }


  /**
   * Read in the given inputstream, parse it and construct the corresponding
   * signedData.
   *
   * @param in the inputstream to read in.
   * @throws IOException on parsing error or if unable to read from the inputstream.
   */
  public void decode(InputStream in) throws IOException {

    // An existing DerInputStream is used as is, so parsing continues from the caller's position.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }

    DerInputStream contentInfo = ((DerInputStream)in).readSequence();
    // Only a ContentInfo with content type SignedData is accepted.
    if (!contentInfo.readObjectID().equals(ObjectID.pkcs7_signedData)) {
      throw new IOException("Content type not SignedData!");
    }
    // now read the context tagged signed data
    InputStream signedDataStream = contentInfo.readContextSpecific();
    // The context-specific tagged content of the ContentInfo is handed to the superclass parser.
    try {
      super.decode(signedDataStream);
    } catch (PKCSParsingException ex) {
      // The parser's message is not carried into the IOException.
      throw new IOException("Unable to parse SignedData!");
    }
  }


  //////////////////
  // constructors
  /////////////////


  /**
   * Creates a new SignedData object by parsing the passed inputstream.
   *
   * @param in - the stream to read the signed data from.
   * @throws IOException if parsing error occurs on reading this stream.
   */
  public SMimeSigned (InputStream in) throws IOException {
    // The implicit superclass constructor runs first. The stream is then read by decode above,
    // which expects the ContentInfo wrapper.
    decode(in);
  }


  /**
   * Creates a new SignedData object by parsing the passed inputstream.
   * Using only the digests of the digest algorithms specified in digestAlgorithms.
   *
   * @param in the stream to read the signed data from.
   * @param digestAlgorithms the digest algorithms to support digesting.
   * @throws IOException if parsing error occurs when reading this stream.
   */
  public SMimeSigned (InputStream in, AlgorithmID[] digestAlgorithms) throws IOException {
    super(in, digestAlgorithms);
  }


  /**
   * Creates a new SignedData object in the specified mode.
   *
   * @param in the input data stream.
   * @param mode the mode.
   * @throws IOException if error on reading parsing the passed inputstream.
   */
  public SMimeSigned (InputStream in, int mode) throws IOException {
    super(in, mode);
  }


  /**
   * Creates a new SignedData object in the specified mode.
   *
   * @param data the input data.
   * @param mode the mode.
   * @throws IOException if error on reading parsing the passed inputstream.
   */
  public SMimeSigned (byte[] data, int mode) throws IOException {
    // The content stream is attached after construction. With null data, no input stream is set.
    this((InputStream)null, mode);
    // read the data if any
    if (data != null)
      setInputStream(new ByteArrayInputStream(data));
  }


} // SMimeSigned
