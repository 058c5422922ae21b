package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.X509TrustManagerException;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * This is the storage interface used by the key info processing to access an X509 trust manager.
 *
 * <p>This interface defines the methods needed to retrieve a certficate either searching by the subject name (full DN and
 * serial number) or its thumbprint. The interface also provides a mechanism for setting (i.e. "put") new
 * certificates in storage, if this is possible, and a method for storing CRLs.
 */
public interface X509TrustManagerInterface {
    /**
     * Returns an array of X509 certificates from the storage based on subjectName-matching.
     *
     * @param subjectName The subject name of the certificates to return (no wildcards allowed).
     * @throws X509TrustManagerException Thrown if a problem occurs retrieving certificates from storage.
     */
    X509Certificate[] getCertificates(Principal subjectName) throws X509TrustManagerException;

    /**
     * Returns an X509 certificate from the storage based on thumbprint-matching.
     *
     * @param thumbprint The thumbprint of the certificate to return.
     * @throws X509TrustManagerException Thrown if a problem occurs retrieving the certificate from storage.
     */
    X509Certificate getCertificate(byte[] thumbprint) throws X509TrustManagerException;

    /**
     * Returns an X509 certificate from the storage on the basis of the subject distinguished name and the serial
     * number.
     * @param subjectDN The subject distinguished name.
     * @param serialNumber The certificate serial number.
     * @throws X509TrustManagerException Thrown if a problem occurs retrieving the certificate from storage
     */
    X509Certificate getCertificate(Principal subjectDN, BigInteger serialNumber) throws X509TrustManagerException;

    /**
     * Checks if a certificate is stored in the storage.
     *
     * @param certificate The certificate to check for.
     * @return <text>true</text> if the certificate is trusted.
     * @throws X509TrustManagerException Thrown if a problem occurs.
     */
    boolean isTrusted(java.security.cert.X509Certificate certificate) throws X509TrustManagerException;

    /**
  * This method writes a CRL into the trust manager.
  *
  * @param crl the X509CRL object to write
  * @throws X509TrustManagerException
  */
    void putCRL(X509CRL crl) throws X509TrustManagerException;

    /**
     * Writes certificates into the archive.
     */
    void putCertificates(X509Certificate[] certificates) throws X509TrustManagerException;
}
