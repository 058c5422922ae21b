package iaik.security.smime;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampClient;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.utils.Base64InputStream;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * This class provides a MimeMultipart container for a signed S/MIME
 * message, for a certs-only message or a signed multipart/signed MIME message.
 * Use setText() or setContent() to specify the content to sign and
 * setSigner() to specify a signature.
 * You can use the MimeMessage.setContent(MimeMultipart) function to
 * insert this MIME multipart in a MIME message.
 * <br><br>
 * Or use the constructor SignedContent(DataSource ds) to parse a
 * S/MIME message into an MIME content object.<br>
 */
public class SignedContent extends MimeMultipart {
  /**
   * Set to true only when an application/pkcs7-mime or x-pkcs7-mime message is parsed.
   */
  boolean isPkcs7Mime = false;
  X509Certificate[] certificates;
  X509CRL[] crls;
  String smimeType;


  SMimeSigned signedData;
  MimeMessage message = null;
  DataHandler dataHandler;

  /**
   * True for S/MIME messages, false for multipart/signed messages.
   */
  boolean isSMimeFormat = true;

  /**
   * Content transfer encoding of the contained content.
   * If not set, the Content-Transfer-encoding header of the content
   * will be set when the message gets saved.
   */
  String contentTransferEncoding = null;

  //////////
  // static members
  //////////
  /**
   * S/MIME type "certs-only".
   */
  public static final String CERTS_ONLY = "certs-only";

  /**
   * S/MIME type "signed-data".
   */
  public static final String SIGNED_DATA = "signed-data";

  /**
   * Requests a time stamp for the last signerInfo of the signed data.
   * Does nothing if no signed data is present.
   *
   * @param tsc time stamp client.
   */
  public void requestTimeStamp(TimeStampClient tsc) {
    // Signed data exists only after setSigner, a certs-only writeTo or parsing.
    if (signedData == null) {
      return;
    }
   signedData.requestTimeStamp(tsc);
  }

  /**
   * Writes this signed data to an output stream.
   *
   * @exception IOException if this BodyPart cannot be written to the output stream
   */
  public void writeTo(OutputStream out) throws MessagingException, IOException {
    if (isSMimeFormat) {
      // S/MIME data, do some administrative work
      InputStream in = null;
      Exception error = null;
      try {
        // A certs-only message gets a fresh mode 1 SMimeSigned holding only certificates and CRLs.
        // It replaces any signed data set before, and at least one of the two must be present.
        if (CERTS_ONLY.equals(smimeType)) {
          // a "certs-only" message
          if (certificates == null && crls == null) { throw new IOException ("Whether certificates nor crls are specified for certs-only message!"); }
          signedData = new SMimeSigned((InputStream)null, 1);
          if (certificates != null) { signedData.setCertificates(certificates); }
          if (crls != null) { signedData.setCRLs(crls); }
        } else {
          // a normal S/MIME message
          if (dataHandler == null) { throw new MessagingException ("Cannot send message! No data handler available!"); }
          // In this branch signedData must already come from setSigner. Otherwise setInputStream
          // below fails and ends as a MessagingException.
          String contentType = dataHandler.getContentType();
          boolean streamMode = false;
          // Content that is already a MimeMessage is written with its own headers. Anything else
          // is wrapped in a new message.
          if (contentType.startsWith("message")) {
            // the first body part is a message
            // use the MimeMessage directly
            Object content = dataHandler.getContent();
            if (content instanceof MimeMessage) {
              // use the message directly
              message = (MimeMessage)content;
              // headers should be up to date.
              // To be safe update them again.
              message.saveChanges();
              streamMode = true;
            }
          }
          if (streamMode == false) {
            // create a new MimeMessage from the data
            message = new MimeMessage ((Session)null);
            message.setDataHandler(dataHandler);
            // set the Content-Transfer-Encoding-header to the specified one.
            if ((contentTransferEncoding != null) && 
                (!contentType.startsWith("message") && !contentType.startsWith("multipart"))) {
              message.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
            }
            // update headers
            message.saveChanges();
            // remove message-id and mime version
            message.removeHeader("Message-ID");
            // saveChanges() also set Message-ID and MIME-Version. Both are removed so only the
            // content headers get signed.
            message.removeHeader("Mime-Version");
          }
          // now create the pipe
          PipedOutputStream po = new PipedOutputStream ();
          in = new PipedInputStream (po);
          // The message is written on its own thread because writing and reading a Java pipe on
          // one thread can block for good. signedData reads the other end during writeTo below.
          new MessagePipe (message, po).start();
          // now set the input stream from the pipe to the signed data
          signedData.setInputStream(in);
        }
        signedData.writeTo(out);
        // trigger counter
        SMIMECounter.getInstance().trigger(12);
      } catch (Exception ex) {
        // Every failure, IOExceptions included, becomes a MessagingException with only the
        // exception text.
        throw new MessagingException (ex.toString());
      } finally {
        if (in != null) {
          // The reading end of the pipe is closed whether or not encoding succeeded.
          in.close();
        }
      }
    } else {
      // simple multipart/signed message. So only update the headers
      // and write the MimeMultipart
      updateHeaders();
      // A multipart/signed message is written as a plain multipart holding the content and
      // signature parts built by setSigner.
      super.writeTo(out);
    }
  }

  /**
   * Specifies the signer (certificate and private key used to
   * sign the contained data).
   * For S/MIME messages this will construct a {@link SMimeSigned}
   * object to do the work.
   * For simple "multipart/signed" messages this method will construct
   * a content body part and a MimeBodyPart containing the signature.<br>
   * Note that you have to specify the contained data for this object by
   * using setText() or setContent() before.
   *
   * @param pk the private key to use for signing.
   * @param signer the certificate of the signer.
   * @exception InvalidKeyException when the private key is not suitable
   * for signing of the specified algorithm, or the certificate's key usage
   * does not permit signing.
   * @exception SignatureException when the signature generation failed.
   */
  public void setSigner(PrivateKey pk, X509Certificate signer) throws SignatureException, InvalidKeyException {
    // check if the certificate can be used for signing (bit 1: digitalSignature, bit 2: nonRepudiation)
    KeyUsage keyUsage = signer.getKeyUsageExtension();
    // A certificate without a key usage extension is accepted. With one, at least one of the two
    // checked bits must be set.
    if (keyUsage != null && keyUsage.isSet(1) == false && keyUsage.isSet(2) == false) {
      throw new InvalidKeyException ("Invalid key usage: Certificate cannot be used for signing (key usage must permit 'digitalSignature' or 'nonRepudiation')");
    }
    // Certificates and CRLs are taken from the fields at the end of this call, so setCertificates
    // and setCRLs must be called first.
    try {
      // first create the SMimeSigned holder to hold all data and signer infos as well as certificates and CRLs
      if (isSMimeFormat) {
        // Mode 1 is implicit. Mode 2 below is the explicit mode used for the separate
        // multipart/signed signature part.
        signedData = new SMimeSigned((InputStream)null, 1);
      } else {
        signedData = new JMailSMimeSigned((InputStream)null, 2);
        // MIME style multipart/signed
        MimeBodyPart signaturePart = new MimeBodyPart ();
        ContentType signatureContentType = new ContentType(SMimeParameters.signatureContentType);
        signatureContentType.setParameter ("name", "smime.p7s");
        signaturePart.setDisposition("attachment");
        signaturePart.setFileName("smime.p7s");
        // The signed data object itself is the signature part's content. It is encoded only when
        // that part is written, after addSigner below.
        signaturePart.setContent(signedData, signatureContentType.toString());
        // create the content part
        SMimeBodyPart contentPart = new SMimeBodyPart (dataHandler, (JMailSMimeSigned) signedData);
        // set content-transfer encoding
        String contentType = dataHandler.getContentType();
        // dataHandler must be set through setText or setContent before this method. The content
        // part above is built from it.
        if (contentType.startsWith("multipart")) {
          // check if we really have a multipart signed here
          if (!contentType.startsWith("multipart/signed")) {
            // if not we need a SMimeMultipart to ensure correct 7-bit encoding
            Object content = dataHandler.getContent();
            // Any multipart other than multipart/signed must be an SMimeMultipart, which checks
            // its parts.
            if (content instanceof SMimeMultipart) {
                // check the parts
                ((SMimeMultipart)content).checkParts();
            } else {
                throw new MessagingException ("Please use SMimeMultipart instead of MimeMultipart!");
            }
          }
        } else if (contentType.startsWith("message") == false) {
          // no multipart, no message: so it must be some "simple" content type
          if (contentTransferEncoding != null) {
            // set the Content-Transfer-encoding-header of the body part
            contentPart.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
          }
        }
        // init signed data
        ((JMailSMimeSigned)signedData).contentPart = contentPart;
        // super is called because this class's addBodyPart always throws. Content goes at index 0
        // and the signature at 1, the order multipart/signed requires.
        super.addBodyPart (contentPart, 0);
        super.addBodyPart (signaturePart, 1);
      }
      // add the certificates specified in the SignedContent
      signedData.setCertificates(certificates);
      // set the CRLs
      signedData.setCRLs(crls);
      // now add the signer info
      signedData.addSigner(pk, new IssuerAndSerialNumber(signer));
    } catch (NoSuchAlgorithmException ex) {
      // All three checked failures are reported as SignatureException with only their text.
      throw new SignatureException (ex.toString());
    } catch (IOException ex) {
      throw new SignatureException (ex.toString());
    } catch (MessagingException ex) {
      throw new SignatureException (ex.toString());
    }
  }

  /**
   * Return the list of signers corresponding to their signerinfos.
   *
   * @return the signer_infos.
   */
  public SignerInfo[] getSignerInfos() {
    // Before setSigner, a certs-only writeTo or parsing, signedData is null.
    return signedData.getSignerInfos();
  }

  /**
   * Returns the S/MIME type.
   * Returns either "certs-only" for the <code>certs-only</code> S/MIME type,
   * or "signed-data" for the <code>signed-data</code> type
   * (or <code>null</code>, if not set).
   * 
   * @return String "certs-only" or "signed-data" or <code>null</code>.
   */
  public String getSMimeType() {
      return smimeType;
  }

  /**
   * Return the list of certificate-revocation-list.
   *
   * @return X509CRL[] - the crl list.
   */
  public X509CRL[] getCRLs() {
    // Reads the signed data, not the crls field. Values from setCRLs appear here only after
    // setSigner or a certs-only writeTo has copied them.
    return signedData.getCRLs();
  }

  /**
   * Return the certificates associated with this SignedData.
   *
   * @return certs the list of certificates.
   */
  public X509Certificate[] getCertificates() {
    return signedData.getCertificates();
  }


  /**
   * Set the specified headers to the specified Message object.
   *
   * @param msg the message to write the headers to.
   */
  public void setHeaders(Message msg) {
    try {
        // Only the S/MIME format sets headers; a multipart/signed message is left unchanged.
        if (isSMimeFormat) {
            // this is an S/MIME message
            msg.setDisposition("attachment");
            // The file names match the name parameter set in the constructor: smime.p7c for
            // certs-only, smime.p7m otherwise.
            if (CERTS_ONLY.equals(smimeType)) {
                // a "certs-only" message
                msg.setFileName("smime.p7c");
            } else {
                // no filename for mulitpart/signed
                // but for smime.p7m it's ok
                msg.setFileName("smime.p7m");
            }
        }
    } catch (MessagingException ex) {
      // this should never happen
      throw new InternalErrorException(ex);
    }
  }


  /**
   * Set the Certificate Revocation Lists (CRLs) to be included in this
   * SignedContent.
   *
   * @param crls an array of X509CRLs.
   */
  public void setCRLs (X509CRL[] crls) {
      this.crls = crls;
  }


  /**
   * Set the Certificates to be included in this SignedContent.
   *
   * @param certificates an array of X509Certificates
   */
  public void setCertificates (X509Certificate[] certificates) {
      this.certificates = certificates;
  }


  /**
   * Returns an InputStream to read this BodyPart's "decoded" content.
   * The InputStream supplies the "decoded" content -- content
   * where the transfer encoding following RFC822 and RFC2045 have been
   * removed.
   *
   * @return an InputStream supplying this BodyPart's content.
   * @see #writeTo
   */
  public InputStream getContentInputStream() throws IOException {
    try {
      // getDataHandler() may also set message by parsing the signed data.
      if (dataHandler == null) {
        // get the data handler
        dataHandler = getDataHandler();
      }
      // message is still null when content came from setText or setContent and neither writeTo nor
      // parsing has set it.
      if (message == null) {
          throw new IOException("No message to read!");
      }
      PipedOutputStream po = new PipedOutputStream ();
      PipedInputStream  pi = new PipedInputStream (po);
      // now create the pipe
      new MessagePipe (message, po).start();
      return pi;
    } catch (Exception ex) {
      // Only the exception message is kept.
      throw new java.io.IOException (ex.getMessage());
    }
  }


  /**
   * Return an InputStream to the content of this SignedContent
   * as a sequence of bytes.
   *
   * @return inputstream of this SignedContent.
   * @exception IOException if building the input stream fails
   * @exception MessagingException on error.
   */
  public InputStream getInputStream() throws IOException, MessagingException {
    return (getDataHandler().getInputStream());
  }


  /**
   * Return a DataHandler for the content contained in this SignedContent.
   *
   * @return the DataHandler object for this BodyPart.
   */
  public DataHandler getDataHandler() throws MessagingException {
    // Built once from the signed content and then cached. message is set as a side effect, and
    // signedData must be present.
    if (dataHandler == null) {
      // construct dataHandler from signed data
      message = new MimeMessage ((Session)null, signedData.getInputStream());
      dataHandler = message.getDataHandler();
    }
    return dataHandler;
  }


  /**
   * Return the content as a Java object.  The type of the object
   * returned is of course dependent on the content itself.  For
   * example, the native format of a text/plain content is usually
   * a String object while that of a multipart/mixed content is always
   * a MimeMultipart object. One can also access the raw data using the
   * getInputStream method.
   *
   * @return Object the component object
   */
  public Object getContent() throws MessagingException, java.io.IOException {
    return getDataHandler().getContent();
  }


  /**
   * Verifies the SignedContent against the cert-verifier for the given signer.
   *
   * @param signer        certificate of the signer to check
   * @param cv            cert verifier to use
   * @return the SignerInfo related to the signer
   * @throws SignatureException if the signature is not valid, or the message
   *  contains only certificates
   */
  public SignerInfo verifyAndValidate(X509Certificate signer, CertVerifier cv)
    throws RevocationWarningException, TimeStampException, CertificationException, SignatureException {
    // A certs-only message has no signature to check. CERTS_ONLY.equals also copes with a null
    // smimeType.
    if (CERTS_ONLY.equals(smimeType)) {
        throw new SignatureException("S/MIME message contains only certificates!");
    }
    // trigger counter
    SMIMECounter.getInstance().trigger(13);
    return signedData.verifyAndValidate(signer, cv);
  }

  /**
   * Verifies the SignedContent's first SignerInfo against the cert-verifier.
   *
   * @param cv cert verifier to use
   * @return the signing certificate of the first signature
   * @throws SignatureException if the signature is not valid, or the message
   *  contains only certificates
   */
  public X509Certificate verifyAndValidate(CertVerifier cv)
    throws RevocationWarningException, TimeStampException, CertificationException, SignatureException {
    if (CERTS_ONLY.equals(smimeType)) {
        throw new SignatureException("S/MIME message contains only certificates!");
    }
    // trigger counter
    SMIMECounter.getInstance().trigger(13);
    // Index 0 is the first signer info.
    return signedData.verifyAndValidate(0, cv);
  }


  /**
   * Verifies the SignedContent's first SignerInfo against the given
   * public key.
   *
   * @param pubKey the public key corresponding to the private key used
   *  during the generation of the signed data.
   * @throws SignatureException if the signature of this SignedContent is not valid
   *  with the specified key.
   */
  public void verify(PublicKey pubKey) throws SignatureException {
    if (smimeType.equals(CERTS_ONLY)) {
        throw new SignatureException("S/MIME message contains only certificates!");
    }
    // Unlike the other verify methods, this one triggers the counter only after a successful
    // verification.
    signedData.verify(pubKey);
    // trigger counter
    SMIMECounter.getInstance().trigger(13);
  }

  /**
   * Verifies the SignedContent's first SignerInfo.
   * Assuming that the signing certificate is in the certificate list, so we search the
   * signing certificate and the use its public key for signature verification.
   *
   * @return the signing certificate that was found and used for verification.
   * @throws SignatureException if the signature of this SignedContent is not valid,
   */
  public X509Certificate verify() throws SignatureException {
    if (smimeType.equals(CERTS_ONLY)) {
        throw new SignatureException("S/MIME message contains only certificates!");
    }
    // trigger counter
    SMIMECounter.getInstance().trigger(13);
    return signedData.verify();
  }


  /**
   * Specify the content-transfer encoding of the data contained in this
   * SignedContent.
   * Normally the Content-Transfer-Encoding header of the content will be
   * set when the message gets saved.
   * @param contentTransferEncoding the content transfer encoding of the content to set.
   */
  public void setContentContentTransferEncoding (String contentTransferEncoding) {
    this.contentTransferEncoding = contentTransferEncoding;
  }




  ///////////////////
  // BodyPart methods
  ///////////////////

  /**
   * Cannot be used here.
   */
  public void addBodyPart(BodyPart part, int pos) throws MessagingException {
    // Parts are added only by setSigner, through super.
    throw new MessagingException ("No supported for SignedContent!");
  }


  /**
   * Cannot be used here.
   */
  public void addBodyPart(BodyPart part) throws MessagingException {
    throw new MessagingException ("No supported for SignedContent!");
  }


  /**
    * Set the content of this part to be a Multipart object.
    *
    * @param multipart the multipart content of this BodyPart.
    */
  public void setContent(Multipart multipart) {
      setDataHandler(new DataHandler(multipart, multipart.getContentType()));
  }


  /**
    * A convenience method to set a String as this body part's content,
    * using the type "text/plain".
    *
    * @param s the String content of this BodyPart.
    */
  public void setText(String s) {
      setDataHandler(new DataHandler(s, "text/plain"));
  }



  /**
    * This method provides the mechanism to set this part's content.
    * The content is wrapped inside a DataHandler object.
    *
    * @param obj a java Object whose type matches the type specified
    *    in the MIME header.
    * @param type the MimeType of the object.
    */
  public void setContent(Object obj, String type) {
      setDataHandler(new DataHandler(obj, type));
  }


  /**
    * Set a new DataHandler object for this body part.
    *
    * @param handler a DataHandler for this Part.
    * @see javax.activation.DataHandler
    */
  public void setDataHandler(DataHandler handler) {
      // Only the handler is stored. Content must be set before setSigner, which builds the content
      // part from it.
      dataHandler = handler;
  }




  /**
   * Constructor for a new empty signed content.
   *
   * @param isSMimeFormat if true create a valid S/MIME content holder (non MIME compliant),
   *  otherwise a multipart/signed message (MIME compliant).
   */
  public SignedContent(boolean isSMimeFormat) {
    this(isSMimeFormat, null);
  }

  /**
   * Constructor for a new empty signed content.
   *
   * @param isSMimeFormat if true create a valid S/MIME content holder (non MIME compliant),
   *  otherwise a multipart/signed message (MIME compliant).
   * @param smimeType the smime-type of the resulting message can be
   * SignedContent.SIGNED_DATA or SignedContent.CERTS_ONLY.
   */
  public SignedContent(boolean isSMimeFormat, String smimeType) {
    // super("signed") gives a multipart/signed type with a boundary. The S/MIME branch replaces
    // that type entirely, and the other branch adds parameters to it.
    super("signed");
    this.isSMimeFormat = isSMimeFormat;
    if (isSMimeFormat) {
      ContentType ct = new ContentType ("application", SMimeParameters.mimeContentType, null);
      ct.setParameter ("name", "smime.p7m");
      // we need to initialize the smimeType
      if (smimeType != null) {
        // The type is trimmed. If nothing remains, no smime-type parameter is written, but the
        // field holds the empty string.
        this.smimeType = smimeType.trim();
        if (this.smimeType.length() > 0) {
          ct.setParameter ("smime-type", this.smimeType);
          if (CERTS_ONLY.equals(this.smimeType)) {
            // For certs-only, smime.p7c replaces the name smime.p7m.
            ct.setParameter ("name", "smime.p7c");
          }
        }
      }
      this.contentType = ct.toString();
    } else {
     try {
       ContentType ct = new ContentType (contentType);
       // Adds the protocol and micalg parameters of multipart/signed. micalg is always sha1 here.
       ct.setParameter ("protocol", SMimeParameters.signatureContentType);
       ct.setParameter ("micalg", "sha1");
       contentType = ct.toString();
       }catch(ParseException ex)  {
        // should not happen
        throw new InternalErrorException(ex);
       }
    }
  }


  /**
   * Constructor to parse a given DataSource into a SignedContent object.
   * S/MIME messages, certs-only messages and multipart/signed messages are
   * supported.
   *
   * @param ds the data source to parse.
   * @exception IOException on configuration, reading or parsing error.
   */
  public SignedContent (DataSource ds) throws IOException {
    try {
      // The data source is stored on the MimeMultipart before parsing starts.
      super.ds = ds;
      // Check the content-type
      ContentType ct = new ContentType (ds.getContentType());
      this.contentType = ct.toString();

      // determine the S/MIME type
      smimeType = ct.getParameter("smime-type");
      // A missing smime-type parameter is read as signed-data.
      if (smimeType == null) {
        smimeType = SIGNED_DATA;
      }

      if (ct.match("multipart/signed")) {
        // normal multipart/signed message
        isSMimeFormat = false;
        String boundary = ct.getParameter("boundary");

        AlgorithmID digestID = null;
        String micalg = ct.getParameter("micalg");

        // SHA-1 and MD5 spellings are matched case-insensitively. Any other micalg ends in an
        // IOException.
        if (micalg.equalsIgnoreCase("SHA") || micalg.equalsIgnoreCase("SHA-1") ||
            micalg.equalsIgnoreCase("SHA1") || micalg.equalsIgnoreCase("RSA-SHA1") ||
            micalg.equalsIgnoreCase("sha1")) {
          digestID = AlgorithmID.sha1;
        } else if (micalg.equalsIgnoreCase("MD5") || micalg.equalsIgnoreCase("RSA-MD5")) {
          digestID = AlgorithmID.md5;
        } else {
          throw new IOException ("Unknown MIC algorithm: " + micalg);
        }

        // use input stream here to keep the content in original format
        // (e.g. Base64)
        LineInputStream contentLiStream;
        String line;
        String contentTransferEncoding;

        // After the first boundary, the stream and boundary go to the canonicalizer, and only the
        // micalg digest is computed.
        contentLiStream = new LineInputStream(ds.getInputStream());

        // skip the non signed content part
        MimeBoundaryUtil.skipToNextBoundary (contentLiStream, boundary);

        // reposition the input stream for parsing the signature
        signedData = new SMimeSigned(SMimeParameters.currentCanonicalizer().canonicalizeInputStream(contentLiStream, boundary), new AlgorithmID[] { digestID });
        // get data handler and message
        message = new MimeMessage((Session)null, signedData.getInputStream());
        // The signed content is parsed into a MimeMessage to provide its handler.
        dataHandler = message.getDataHandler();

        // reset content flag
        isPkcs7Mime = false;

        // read the headers of the signature part to find its transfer encoding
        contentTransferEncoding = "7bit";
        // Reads the signature part's headers up to the empty line, leaving the stream at the
        // encoded signature. Only a line containing "content-transfer-encoding" is checked, by
        // substring, and 7bit is assumed if none matches.
        do {
          line = contentLiStream.readLine();
          String lcLine = line.toLowerCase();
          if (lcLine.indexOf("content-transfer-encoding") != -1) {
            if (lcLine.indexOf("binary") != -1) {
              contentTransferEncoding = "binary";
            } else if (lcLine.indexOf("base64") != -1) {
              contentTransferEncoding = "base64";
            } else if (lcLine.indexOf("8bit") != -1) {
              contentTransferEncoding = "8bit";
            } else if (lcLine.indexOf("quoted-printable") != -1) {
              contentTransferEncoding = "quoted-printable";
            }
          }
        } while (line.length() > 0);

        // now decode input from current input stream position
        // and decode it using the base64 input stream
        if (contentTransferEncoding.equals("base64")) {
          // base64 uses the toolkit's decoder; 7bit, 8bit, binary and quoted-printable go through
          // MimeUtility.
          signedData.decode(new Base64InputStream(contentLiStream));
        } else {
          signedData.decode(MimeUtility.decode(contentLiStream, contentTransferEncoding));
        }

      } else if (ct.match("application/x-pkcs7-mime") || ct.match("application/pkcs7-mime")) {
        // S/MIME-message
        signedData = new SMimeSigned(ds.getInputStream());
        // A certs-only message has no content, so no handler or message is built.
        if (smimeType.equals(CERTS_ONLY)) {
            // a certs-only message without content
            dataHandler = null;
        } else {
          // get data handler and message
          message = new MimeMessage((Session)null, signedData.getInputStream());
          dataHandler = message.getDataHandler();
        }
        isPkcs7Mime = true;
      } else {
        // unknown mime type
        throw new IOException ("Unknown mime type: " + contentType);
      }
    } catch (MessagingException ex) {
      // IOExceptions pass through with their message, but MessagingException details are dropped.
      throw new IOException ("Error reading message content.");
    }
  }


} // SignedContent
