/*
 * Writes a MIME body part in canonical form. When the part is tied to a signature, it digests
 * exactly the bytes written, and the signature receives the matching message digest. Every
 * constructor turns canonicalizing on; with it off, writeTo falls back to plain MimeBodyPart
 * output. Multipart content must be an SMimeMultipart.
 */
package iaik.smime;

import iaik.DebugCMS;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMimeBodyPart extends MimeBodyPart {

  private static boolean debug = DebugCMS.getDebugMode() && false;

  JMailSMimeSigned signature = null;

  boolean canonicalizing;
  boolean written;

  public void writeTo(OutputStream os) throws MessagingException, IOException {
    // Set on every call, whichever branch does the writing.
    written = true;
    DataSource ds = null;
    String charset = null;

    if (!canonicalizing) {
      super.writeTo(os);
    } else {

      String ct = super.getContentType();

      // Only SMimeMultipart content is accepted here, and for a signed part its body parts are
      // checked before anything is written.
      if (ct != null && ct.startsWith("multipart")) {
        Object content = super.dh.getContent();
        if (content instanceof MimeMultipart) {
          if (!(content instanceof SMimeMultipart)) {
            throw new MessagingException ("Please use SMimeMultipart instead of MimeMultipart!");
          }
          if (signature != null) {
            ((SMimeMultipart)content).checkBodyParts();
          }
        }
      }

      try {

        if (signature == null) {
          String cte = super.getEncoding();
          // Unsigned parts go through the thread's canonicalizer, which is chosen from the content
          // type and transfer encoding.
          super.writeTo(SMimeParameters.getThreadCanonicalizer().canonicalizeOutputStream(new BufferedOutputStream(os), ct, cte));
        } else {
          MessageDigest md = null;

          try {
            // Tries a named provider first and falls back to any installed provider for the same
            // algorithm.
            md = MessageDigest.getInstance(signature.digestAlgorithm.getImplementationName(), "Entrust");
          } catch (Exception ex) {
            md = MessageDigest.getInstance(signature.digestAlgorithm.getImplementationName());
          }

          if (ct != null && ct.startsWith("multipart")) {
            // Multipart content is digested as it is written, with no extra canonicalizing stream
            // around it.
            super.writeTo( new DigestOutputStream( new BufferedOutputStream(os), md));
          } else {
            String cte = super.getEncoding();
            // The canonicalizer wraps the digest stream, so the digest covers the canonical bytes
            // rather than the raw content.
            DigestOutputStream dos = new DigestOutputStream(new BufferedOutputStream(os), md);
            super.writeTo(SMimeParameters.getThreadCanonicalizer().canonicalizeOutputStream(dos, ct, cte));
          }

          // digest() finishes and resets md, and the result becomes the signature's message digest
          // for its digest algorithm.
          byte[] oldDigest = md.digest();
          signature.setMessageDigest(signature.digestAlgorithm, oldDigest);
        }
      } catch (GeneralSecurityException ex) {
        throw new InternalErrorException(ex);
      }
    }
  }

  public SMimeBodyPart (DataHandler dh, JMailSMimeSigned signature) {
    super();
    canonicalizing = true;
    written = false;
    this.signature = signature;
    // The handler is stored directly in the inherited field.
    super.dh = dh;
  }


  public SMimeBodyPart (InternetHeaders headers, byte[] content) throws MessagingException {
    super(headers, content);
    canonicalizing = true;
    written = false;
  }

  public SMimeBodyPart () {
    super();
    canonicalizing = true;
    written = false;
  }


}
