package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class DefaultCanonicalizer implements Canonicalizer {

  public InputStream canonicalizeInputStream (LineInputStream is, String contentType) {
    return new CanonicalInputStream(is, contentType);
  }

  public OutputStream canonicalizeOutputStream (OutputStream out, String contentType, String contentTransferEncoding) {
    // Any encoding that names "binary" is written untouched. A null or other encoding is passed
    // through CanonicalOutputStream.
    if (contentTransferEncoding == null || contentTransferEncoding.indexOf ("binary") == -1) {
      return new CanonicalOutputStream(out);
    } else {
      return out;
    }
  }

  DefaultCanonicalizer () {
  }

}
