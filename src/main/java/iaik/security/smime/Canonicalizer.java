package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings the content of a signed MIME part into the canonical form its signature covers:
 * on reading a multipart/signed message up to the boundary of its content part, and on
 * writing a part that is signed.
 * Set one with SMimeParameters.setCanonicalizer or registerCanonicalizer.
 */
public interface Canonicalizer {

  /**
   * Returns a stream over the content part read from <code>is</code>, ending at the
   * given MIME boundary (without the leading "--").
   */
  InputStream canonicalizeInputStream (LineInputStream is, String boundary);

  /**
   * Returns a stream that writes a part of the given content type and transfer
   * encoding to <code>out</code> in canonical form.
   */
  OutputStream canonicalizeOutputStream (OutputStream out, String contentType, String contentTransferEncoding);
}
