/*
 * Wraps a PKCS#10 certificate request as S/MIME content. The DataSource constructor parses a
 * request from its stream, or a request can be set with setCertRequest, and writeTo emits it
 * through the request's own writeTo. setHeaders marks a mail part as a base64 attachment named
 * smime.p10, matching the name parameter the default constructor puts on the content type.
 */
package iaik.security.smime;

import iaik.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

public class PKCS10Content {

  private static boolean debug = DebugCMS.getDebugMode() && false;

  DataHandler dataHandler;
  MimeMessage message;
  CertificateRequest certRequest = null;
  String name;
  ContentType contentType;

  /**
   * A request must be set or parsed first, because certRequest starts as null.
   */
  public void writeTo(OutputStream os) throws MessagingException, IOException {

    certRequest.writeTo(os);

  }

  public void setHeaders (Message part) {
    try {
      part.setDisposition ("attachment");
      part.setFileName ("smime.p10");
      part.addHeader ("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }


//////////////////////////////////////////////////////////
// Specialized PKCS10Content Methods
//////////////////////////////////////////////////////////

  public CertificateRequest getCertRequest () {
    return certRequest;
  }

  public void setCertRequest(CertificateRequest cReq) {
    certRequest = cReq;
  }

  public String getContentType() {
    return contentType.toString();
  }

  public PKCS10Content (DataSource ds) throws IOException {
    this();
    try {
      // When a parse failure is rethrown as IOException, only its message text is kept.
      this.certRequest = new CertificateRequest(ds.getInputStream());
    } catch (PKCSParsingException ex) {
      throw new IOException (ex.getMessage());
    }
  }


  public PKCS10Content () {
    super();
    message = null;
    // The primary type is application and the subtype comes from SMimeParameters.
    contentType = new ContentType("application", SMimeParameters.pkcs10ContentType, null);
    contentType.setParameter("name", "smime.p10");
  }
}
