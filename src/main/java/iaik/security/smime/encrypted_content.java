/*
 * Serves as the JavaBeans Activation Framework handler for multipart/encrypted. getContent and
 * getTransferData decide what to build from the PKCS#7 content type at the start of the DER data:
 * a SignedContent or an EncryptedContent. writeTo writes either of those two types back to a
 * stream.
 */
package iaik.security.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * encrypted_content.java
 * To be used with JMail and JAF. It provides a data content handler for
 * multipart/encrypted objects.
 *
 */
public class encrypted_content implements  DataContentHandler {

  /**
   * The representation class is String, loaded into the static stringClass by the first
   * construction and reused by every later instance.
   */
  private ActivationDataFlavor flavor =
    new ActivationDataFlavor(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), "multipart/encrypted", "S/MIME Encrypted");

  static Class stringClass;

  /**
   * A missing class becomes the unchecked NoClassDefFoundError, so the field initializer above
   * needs no checked-exception handling.
   */
  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /* (non-Javadoc)
   * @see javax.activation.DataContentHandler#writeTo(java.lang.Object, java.lang.String, java.io.OutputStream)
   */
  public void writeTo (final Object o, final String s, final OutputStream out) throws IOException
  {
    try {
      if (o instanceof EncryptedContent) {
        ((EncryptedContent)o).writeTo(out);
      } else if (o instanceof SignedContent) {
        ((SignedContent)o).writeTo(out);
      } else {
        // Any other object, null included, ends here; the MessagingException is caught below and
        // rethrown as IOException, the only checked exception writeTo may declare.
        throw new MessagingException("Cannot write this object. It has to be an instance of iaik.security.smime.EncryptedContent or iaik.security.smime.SignedContent!");
      }
    } catch (MessagingException e) {
      throw new IOException(e.toString());
    }
  }

  /* (non-Javadoc)
   * @see javax.activation.DataContentHandler#getContent(javax.activation.DataSource)
   */
  public Object getContent (final DataSource source) throws IOException
  {
    // Only the leading object ID is parsed from this stream; the content object is then built from
    // the data source itself, not from this stream.
    final DerInputStream input = new DerInputStream(source.getInputStream());
    // the content type OID is the first element of the outer sequence
    final ObjectID oid = input.readSequence().readObjectID();
    // For example, signedData gives a SignedContent even under the multipart/encrypted type, while
    // any other OID, such as plain data, ends in IOException.
    if (oid.equals(ObjectID.pkcs7_signedData)) {
      return new SignedContent(source);
    } else if (oid.equals(ObjectID.pkcs7_envelopedData)) {
      return new EncryptedContent(source);
    } else {
      throw new IOException("Unsupported PKCS#7 type!");
    }
  }

  /* (non-Javadoc)
   * @see javax.activation.DataContentHandler#getTransferData(java.awt.datatransfer.DataFlavor, javax.activation.DataSource)
   */
  public Object getTransferData (final DataFlavor flavor, final DataSource source) throws IOException
  {
    // A flavor not equal to the single advertised one gives null instead of an exception.
    if (!this.flavor.equals(flavor)) {
      return null;
    }
    return getContent(source);
  }

  /* (non-Javadoc)
   * @see javax.activation.DataContentHandler#getTransferDataFlavors()
   */
  public DataFlavor[] getTransferDataFlavors ()
  {
    final DataFlavor[] flavors = new DataFlavor[1];
    flavors[0] = flavor;
    return flavors;
  }
}
