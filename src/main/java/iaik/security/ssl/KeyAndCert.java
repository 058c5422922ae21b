package iaik.security.ssl;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * KeyAndCert is a key pair with a possibly corresponding certificate
 * chain, used for authentication.
 */
public class KeyAndCert implements Serializable, Cloneable {

  /**
   * The certificate type for this certificate.
   */
  private int certificateType;

  /**
   * The certificate chain.
   */
  private X509Certificate[] certificateChain;

  /**
   * The private key.
   */
  private PrivateKey privateKey;


  /**
   * Returns a string representation of this object.
   *
   * @return the credentials as a string.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(Utils.certTypeToString(certificateType));
    buffer.append(" credentials:\n");

    // fill in some details:
    buffer.append("  " + Utils.getKeyLength(certificateChain[0]) +
                  " bit key, ");
    // The count covers the whole chain, the end-entity certificate included.
    buffer.append(certificateChain.length + " certificates.\n");
    return buffer.toString();
  }


  /**
   * Clones this object.
   *
   * @return A clone of this <code>KeyAndCert</code> object.
   */
  public Object clone() {
    try {
      // This is a shallow copy: the clone shares the same chain array and key object with the
      // original.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Compares two <code>KeyAndCert</code> objects for equality.
   *
   * @param obj the object to compare with.
   *
   * @return <code>true</code> if the object is equal to this
   * one, <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if ((obj == null) || (!(obj instanceof KeyAndCert))) {
      return false;
    }
    KeyAndCert other = (KeyAndCert)obj;

    if (!privateKey.equals(other.privateKey)) {
      return false;
    }

    // Chains are equal only with the same length and pairwise equal certificates in the same
    // order. The certificate type is not compared, as it is derived from the first certificate.
    if (certificateChain.length != other.certificateChain.length) {
      return false;
    }
    for (int i = 0; i < certificateChain.length; i++) {
      if (!certificateChain[i].equals(other.certificateChain[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the certificate type.
   *
   * @return the certificate type for this type.
   */
  public final int getCertificateType() {
    return certificateType;
  }

  /**
   * Returns the certificate chain.
   *
   * @return the certificate chain for this type.
   */
   public final X509Certificate[] getCertificateChain() {
    // The internal array itself is returned, so changes a caller makes to it also change this
    // object.
    return certificateChain;
  }

  /**
   * Returns the private key.
   *
   * @return the <code>PrivateKey</code> for this type.
   */
  public final PrivateKey getPrivateKey() {
     return privateKey;
  }


  /**
   * Creates a new key and certcificate object.
   * @param chain The certificate chain containing at least one certificate.
   * @param key The private key associated with chain[0] or used for
   * signing .
   * @exception NullPointerException if <code>key</code> is <code>null</code>
   * or <code>chain</code> does not contain any certificates. */
  public KeyAndCert(X509Certificate chain[], PrivateKey key) {
    // Both a null key and a null or empty chain are rejected here, so every other method may read
    // certificateChain[0] and privateKey without null checks.
    if (key == null || Utils.isNullOrEmpty(chain))
      throw new NullPointerException
        ("CertificateChain and PrivateKey may not be null!");
    this.certificateChain = chain;
    this.privateKey = key;
    // The type comes from the first certificate only, so the first entry must be the end-entity
    // certificate that matches the key.
    this.certificateType = Utils.getCertificateType(chain[0]);
  }

}
