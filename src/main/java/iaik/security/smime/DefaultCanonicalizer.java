package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class DefaultCanonicalizer implements Canonicalizer {

  public InputStream canonicalizeInputStream (LineInputStream is, String boundary) {
    return new BoundaryInputStream(is, boundary);
  }

  public OutputStream canonicalizeOutputStream (OutputStream out, String contentType, String contentTransferEncoding) {
    // Any encoding that names "binary" is written untouched. A null or other encoding is passed
    // through CrlfOutputStream.
    if (contentTransferEncoding == null || contentTransferEncoding.indexOf ("binary") == -1) {
      return new CrlfOutputStream(out);
    } else {
      return out;
    }
  }

  DefaultCanonicalizer () {
  }

}
