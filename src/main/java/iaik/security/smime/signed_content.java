/*
 * Acts as the Activation Framework handler for multipart/signed. getContent wraps any data source
 * in a SignedContent without looking inside it. writeTo serializes a JMailSMimeSigned, a
 * SignedContent or a bare SignedDataStream, testing for them in that order.
 */
package iaik.security.smime;

import iaik.asn1.DerCoder;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.SignedDataStream;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * signed_content.java
 * To be used with JMail and JAF. It provides a data content handler for
 * signed or multipart/signed objects.
 *
 */
public class signed_content implements  DataContentHandler {

  /**
   * The representation class is String, cached in the static stringClass after the first load.
   */
  private ActivationDataFlavor flavor =
    new ActivationDataFlavor(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), "multipart/signed", "Multipart");

  static Class stringClass;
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
  public void writeTo (final Object o, final String s, final OutputStream out) throws IOException {
    // Any exception from this writer, checked or not, is rewrapped as IOException whose message is
    // the original's toString.
    if (o instanceof JMailSMimeSigned) {
      try {
        ((JMailSMimeSigned)o).writeTo(out);
      } catch (Exception e) {
        throw new IOException(e.toString());
      }
    } else if (o instanceof SignedContent) {
      // Here only MessagingException is converted; other unchecked exceptions pass through
      // unchanged.
      try {
        ((SignedContent)o).writeTo(out);
      } catch (MessagingException e) {
        throw new IOException(e.toString());
      }
    } else if (o instanceof SignedDataStream) {
      try {
        // A bare SignedDataStream is first wrapped in a ContentInfoStream, so the DER bytes
        // written to out are a ContentInfo around the signed data rather than the SignedData
        // alone.
        final ContentInfoStream ci = new ContentInfoStream((SignedDataStream)o);
        DerCoder.encodeTo(ci.toASN1Object(), out);
      } catch (Exception e) {
        throw new IOException(e.toString());
      }
    } else {
      // Reached for null and for every type not matched above.
      throw new IOException("Cannot write this object. It has to be an instance of iaik.security.smime.JMailSMimeSigned or iaik.security.smime.SignedContent!");
    }
  }

  /* (non-Javadoc)
   * @see javax.activation.DataContentHandler#getContent(javax.activation.DataSource)
   */
  public Object getContent (final DataSource source) throws IOException
  {
    // Unlike the multipart/encrypted handler, no content-type check is made here; the source is
    // passed on as it is.
    return new SignedContent(source);
  }

  /* (non-Javadoc)
   * @see javax.activation.DataContentHandler#getTransferData(java.awt.datatransfer.DataFlavor, javax.activation.DataSource)
   */
  public Object getTransferData (final DataFlavor flavor, final DataSource source) throws IOException
  {
    // A non-matching flavor gives null.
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
    // A fresh one-element array is made on each call.
    final DataFlavor[] flavors = new DataFlavor[1];
    flavors[0] = flavor;
    return flavors;
  }
}
