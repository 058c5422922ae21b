package iaik.security.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyIdentifier;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

/**
 * Builds or reads an S/MIME enveloped message. The content is serialized as a MIME message and
 * encrypted into PKCS#7 EnvelopedData for every added recipient.
 */
public class EncryptedContent {

  private static boolean debug = DebugCMS.getDebugMode() && false;

  /**
   * Passed to SMimeEncrypted.writeTo on each write; setBlockSize stores 0 for any non-positive
   * value.
   */
  private int blockSize = 2048;
  SignedContent signedContent;
  Vector recipients;
  SMimeEncrypted encrypted;
  DataHandler dataHandler;
  MimeMessage message;
  String contentTransferEncoding;
  Header[] headers;
  int keySize;
  AlgorithmID encryptionAlgorithm;
  ContentType contentType;

  public void writeTo(OutputStream os) throws MessagingException, IOException {
    DataSource ds = null;
    String charset = null;

    if (dataHandler == null) {
      throw new MessagingException ("Cannot send message! No data handler available!");
    }

    String ct = dataHandler.getContentType();
    boolean headerAlreadySet = false;

    if (ct.startsWith("message")) {
      Object content = dataHandler.getContent();
      if (content instanceof MimeMessage) {
        message = (MimeMessage)content;
        message.saveChanges();
        headerAlreadySet = true;
      }
    }

    if (!headerAlreadySet) {
      boolean ctHeader = false;
      // Any other content gets a session-less wrapper message around the data handler.
      message = new MimeMessage((Session)null);
      message.setDataHandler(dataHandler);
      if (ct.startsWith("message") || ct.startsWith("multipart")) {
        // message is multipart, has constructed its own headers
      } else {
        // Only non-multipart content takes the caller's headers and transfer encoding.
        if (headers != null) {
          for (int k=0; k<headers.length; k++) {
            message.setHeader(headers[k].getName(), headers[k].getValue());
            if (headers[k].getName().equals("Content-Type")) {
              ctHeader = true;
            }
          }
        }
        if (contentTransferEncoding != null) {
          message.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
        }
      }
      // Signed content supplies its headers only when the caller gave no Content-Type.
      if (signedContent != null && !ctHeader) {
        signedContent.setHeaders(message);
      }
      message.saveChanges();
      // saveChanges adds Message-ID and MIME-Version. Removing them keeps both out of the
      // encrypted part.
      message.removeHeader("Message-ID");
      message.removeHeader("Mime-Version");
    }


    // The message is written by a second thread while this thread reads and encrypts it. Piped
    // streams can block forever if one thread drives both ends.
    PipedOutputStream  pos = new PipedOutputStream();
    InputStream in = new PipedInputStream(pos);
    new MessagePipe(message, pos).start();

    try {

      encrypted = new SMimeEncrypted(in, encryptionAlgorithm, keySize);
      // Recipients added before this call are used; the new SMimeEncrypted encrypts its own
      // symmetric key for each of them when it is written.
      RecipientInfo[] ris = new RecipientInfo[recipients.size()];
      recipients.copyInto(ris);
      encrypted.setRecipientInfos(ris);

      encrypted.writeTo(os, blockSize);
      // The counter fires only after the whole EnvelopedData was written.
      SMIMECounter.getInstance().trigger (SMIMECounter.SMIME_ENCRYPTION);

    } catch (Exception ex) {
      // Every failure is reported as a MessagingException carrying only the exception's text.
      throw new MessagingException(ex.toString());
    } finally {
      if(in != null)
        in.close();
    }
  }

  /**
   * headers must not be null. The last parseable Content-Type wins; an unparsable one is ignored
   * and the previous content type is kept.
   */
  public void setContentContentHeaders(Header[] headers) {
    this.headers = headers;
    for (int k=0; k<headers.length; k++) {
      if (headers[k].getName().equals("Content-Type")) {
        try {
          contentType = new ContentType(headers[k].getValue());
        } catch (ParseException ex) {}
      }
    }
  }

  public void setContentContentTransferEncoding( String contentEncoding ) {
    this.contentTransferEncoding = contentEncoding;
  }

  public AlgorithmID getEncryptionAlgorithm () {
    return encryptionAlgorithm;
  }

  /**
   * Sets the encryption algorithm and key size to be used for encryption.
   */
  public  void setEncryptionAlgorithm (AlgorithmID id, int keySize) {
    encryptionAlgorithm = id;
    this.keySize = keySize;
  }

  /**
   * Adds a recipient to the list of recipients this message is intended for.
   * @param ri a RecipientInfo describing the recipient.
   */
  public void addRecipient (RecipientInfo ri) {
    recipients.addElement(ri);
  }

  /**
   * Adds a recipient to the list of recipients this message is intended for.
   * @param c the certificate of the recipient.
   * @param keyEncryptionAlgorithm the algorithm used to encrypt the symmetric key.
   */
  public void addRecipient (X509Certificate c, AlgorithmID keyEncryptionAlgorithm) throws NoSuchAlgorithmException {
    recipients.addElement(new RecipientInfo(c, keyEncryptionAlgorithm));
  }

  /**
   * Returns a stream of the content of the mime message
   * which will be encrypted to create the PKCS#7 EnvelopedData.
   */
  public InputStream getContentInputStream () throws IOException {
    try {
      if (dataHandler == null) {
        dataHandler = getDataHandler();
      }

      // message is set only by writeTo or by parsing decrypted content; otherwise there is nothing
      // to stream.
      if (message == null) {
        throw new IOException("No message to read!");
      }

      PipedOutputStream  pos = new PipedOutputStream();
      InputStream in = new PipedInputStream(pos);
      new MessagePipe(message, pos).start();

      return in;
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Returns the content of this EncryptedContent as an InputStream,
   * 1. if this EncryptedContent has been created from an existing EnvelopedData ContentInfo
   * the decrypted content will be returned.
   * 2. if this EncryptedContent was created programmatically, the input stream of the
   * content to be encrypted will be returned.
   */
  public InputStream getInputStream() throws MessagingException, IOException {
    if (dataHandler == null) {
      dataHandler = getDataHandler();
    }
    if (dataHandler == null) {
      return null;
    }
    return dataHandler.getInputStream();
  }



  /**
   * Returns the data handler of this EncryptedContent.
   * If this EncryptedContent has been created from an existing EnvelopedData ContentInfo
   * and no data handler is set yet, it is created from the decrypted content.
   */
  public DataHandler getDataHandler () throws MessagingException {
    // Only for instances parsed from EnvelopedData. The decrypted stream is read into a message
    // once, and the message and handler are cached.
    if (dataHandler == null && encrypted != null) {
      InputStream decryptedContent = encrypted.getInputStream();
      if (decryptedContent != null) {
        message = new MimeMessage(null, decryptedContent);
        dataHandler = message.getDataHandler();
      }
    }
    return dataHandler;
  }

  /**
   * Returns the content of this EncryptedContent as an Object,
   * 1. if this EncryptedContent has been created from an existing EnvelopedData ContentInfo
   * the decrypted content will be returned as an Object.
   * 2. if this EncryptedContent was created programmatically, the object
   * to be encrypted will be returned.
   */
  public Object getContent() throws MessagingException, IOException {
    if (dataHandler == null) {
      dataHandler = getDataHandler();
    }
    if (dataHandler == null) {
      return null;
    }
    return dataHandler.getContent();
  }

  public void setBlockSize (int blockSize) {
    if (blockSize <= 0) {
      this.blockSize = 0;
    } else {
      this.blockSize = blockSize;
    }
  }

  /**
   * Sets the disposition, file name ("smime.p7m") and transfer encoding
   * headers of the given message.
   */
  public void setHeaders (Message part) {
    try {
      part.setDisposition ("attachment");
      part.setFileName ("smime.p7m");
      part.addHeader ("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }


//////////////////////////////////////////////////////////
// Specialized SMimeEncrypted Methods
//////////////////////////////////////////////////////////

  public void decryptSymmetricKey(Key key, X509Certificate recipientCertificate) throws InvalidKeyException, SMimeException {
     // These methods need parsed EnvelopedData. The decryption counter fires only if key
     // decryption did not throw.
     if (encrypted == null) {
           throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
        }
         encrypted.decryptSymmetricKey((PrivateKey)key, encrypted.getRecipientInfoIndex(recipientCertificate));
         SMIMECounter.getInstance().trigger (SMIMECounter.SMIME_DECRYPTION);
  }

  public void decryptSymmetricKey(Key key, KeyIdentifier recipientKeyIdentifier) throws InvalidKeyException, SMimeException {
     if (encrypted == null) {
           throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
        }
         encrypted.decryptSymmetricKey((PrivateKey)key, encrypted.getRecipientInfoIndex(recipientKeyIdentifier));
         SMIMECounter.getInstance().trigger (SMIMECounter.SMIME_DECRYPTION);
  }

  public void decryptSymmetricKey(Key key, int recipientInfoIndex) throws InvalidKeyException, SMimeException {
     if (encrypted == null) {
           throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
        }
         encrypted.decryptSymmetricKey((PrivateKey)key, recipientInfoIndex);
         SMIMECounter.getInstance().trigger (SMIMECounter.SMIME_DECRYPTION);
  }

  /**
   * Returns -1 when nothing was parsed or no RecipientInfo matches the certificate.
   */
  public int getRecipientInfoIndex (X509Certificate recipientCertificate) {
    if (encrypted != null) {
      return encrypted.getRecipientInfoIndex (recipientCertificate);
    } else {
      return -1;
    }
  }

  /**
   * Returns the RecipientInfos which have been used to create this message.
   * @return An array of RecipientInfos which have been used to create this enveloped data.
   */
  public RecipientInfo[] getRecipientInfos() {
    // Before parsing, this returns the RecipientInfos added through addRecipient.
    if (encrypted != null) {
      return encrypted.getRecipientInfos();
    } else {
      return (RecipientInfo[])Util.toArray(recipients);
    }
  }

  public void setContent(Multipart mp) {
    DataHandler dh = new DataHandler(mp, mp.getContentType());
    setDataHandler(dh);
  }

  public void setText(String plainText) {
    DataHandler dh = new DataHandler(plainText, "text/plain");
    setDataHandler(dh);
  }

  public  void setContent(Object content, String contentType) {
    DataHandler dh = new DataHandler(content, contentType);
    setDataHandler(dh);
    // Signed content gives its headers to the enveloped message.
    if (content instanceof SignedContent) {
      signedContent = (SignedContent)content;
    }
  }

  public void setDataHandler(DataHandler dh) {
    dataHandler = dh;
  }

  public String getContentType() {
    return contentType.toString();
  }

  public void setSMimeType() {
    contentType.setParameter("smime-type", "enveloped-data");
  }

  public EncryptedContent (DataSource ds) throws IOException {
    this();
    // The EnvelopedData is parsed at once, and the stored algorithm is taken from it.
    encrypted = new SMimeEncrypted(ds.getInputStream());
    encryptionAlgorithm = encrypted.getEncryptionAlgorithm();
  }

  /**
   * Reports a Content-Type of exactly application/pkcs7-mime as application/pkcs7-signature. A
   * missing header or application/x-pkcs7-mime becomes application/x-pkcs7-signature; any other
   * value is returned unchanged.
   */
  class EncryptedMimeMessage extends MimeMessage {

    private final EncryptedContent owner;

    public String getContentType() throws MessagingException {
      String ct = super.getHeader("Content-Type", null);
      if (ct != null && !ct.equals("application/x-pkcs7-mime") && !ct.equals("application/pkcs7-mime")) {
        return ct;
      } else {
        if (ct != null && ct.equals("application/pkcs7-mime")) {
          return "application/pkcs7-signature";
        } else {
          return "application/x-pkcs7-signature";
        }
      }
    }

    public EncryptedMimeMessage (Session session, InputStream in) throws MessagingException {
      super(session, in);
      owner = EncryptedContent.this;
    }
  }

  public EncryptedContent (SignedContent content) {
    this();
    // The cast throws unless the SignedContent is also a Multipart.
    setContent(content, ((Multipart)content).getContentType());
  }

  public EncryptedContent () {
    super();
    // Defaults are triple-DES CBC with keySize 0 (the key generator's default length), and the content type is named smime.p7m.
    encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;
    keySize = 0;
    contentType = new ContentType("application", SMimeParameters.mimeContentType, null);
    contentType.setParameter("name", "smime.p7m");
    recipients = new Vector();
  }
}
