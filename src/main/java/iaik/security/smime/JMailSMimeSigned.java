package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SMimeSigned that writes its SMimeBodyPart, if any, ahead of the signature.
 */
public class JMailSMimeSigned extends SMimeSigned {

  SMimeBodyPart contentPart;

  public void writeTo(OutputStream os, int blockSize) throws IOException {
    this.block_size = blockSize;
    try {
      // Writing the body part also computes its digest and stores it on this signature, so it must
      // come before super.writeTo. The writing flag makes this happen at most once.
      if (contentPart != null && !contentPart.writing) {
        contentPart.writeTo(os);
      }
      super.writeTo(os, blockSize);
      SMIMECounter.getInstance().trigger (SMIMECounter.SMIME_SIGNING);
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, 2048);
  }

  /**
   * Any failure is reported as a PKCSException with the message text only.
   */
  public byte[] toByteArray() throws PKCSException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      writeTo(baos);
      return baos.toByteArray();
    } catch (Exception ex) {
      throw new PKCSException(ex.getMessage());
    }
  }

  public JMailSMimeSigned (InputStream inStream) throws IOException {
    super(inStream);
  }

  public JMailSMimeSigned (InputStream in, AlgorithmID[] digestAlgs) throws IOException {
    super(in, digestAlgs);
  }

  public JMailSMimeSigned(InputStream in, int stream) throws IOException {
    super(in, stream);
  }


}
