/*
 * Acts as the Activation Framework handler for application/pkcs10. getContent wraps a data source
 * in a PKCS10Content, and getTransferData does the same but only for the handler's own flavor.
 * writeTo accepts only PKCS10Content objects.
 */
package iaik.security.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * pkcs10_content.java
 * To be used with JMail and JAF. It provides a data content handler for
 * PKCS#10 certificate requests.
 *
 */
public class pkcs10_content implements DataContentHandler {
  /**
   * The flavor is built per instance, while the String class is loaded once into the static
   * stringClass by the first construction.
   */
  private ActivationDataFlavor flavor =
    new ActivationDataFlavor(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), "application/pkcs10", "PKCS10 CertificateRequest");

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
    try {
      if (!(o instanceof PKCS10Content)) {
        // This is thrown only to be caught just below, so a wrong type, null included, reaches the
        // caller as an IOException carrying this message.
        throw new MessagingException("This data content handler only can process instances of PKCS10Content!");
      }
      ((PKCS10Content)o).writeTo(out);
    }
    catch (MessagingException e) {
      throw new IOException(e.toString());
    }
  }

  /* (non-Javadoc)
   * @see javax.activation.DataContentHandler#getContent(javax.activation.DataSource)
   */
  public Object getContent (final DataSource dataSource) throws IOException {
    // Rejecting null here gives an IOException up front rather than passing null on to the
    // PKCS10Content constructor.
    if (dataSource == null) {
      throw new IOException("Cannot get content form null dataSource!");
    }
    return new PKCS10Content(dataSource);
  }

  /* (non-Javadoc)
   * @see javax.activation.DataContentHandler#getTransferData(java.awt.datatransfer.DataFlavor, javax.activation.DataSource)
   */
  public Object getTransferData (final DataFlavor df2, final DataSource dataSource) throws IOException {
    // Any flavor other than the one returned by getTransferDataFlavors gives null.
    if (!this.flavor.equals(df2)) {
      return null;
    }
    return getContent(dataSource);
  }

  /* (non-Javadoc)
   * @see javax.activation.DataContentHandler#getTransferDataFlavors()
   */
  public DataFlavor[] getTransferDataFlavors () {
    // A new array is made on each call, so a caller that alters it does not change what later
    // calls return.
    final DataFlavor[] flavors = new DataFlavor[1];
    flavors[0] = flavor;
    return flavors;
  }

}
