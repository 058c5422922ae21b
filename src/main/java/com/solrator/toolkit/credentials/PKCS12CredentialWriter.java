package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.CertifiedPrivateKey;
import com.solrator.toolkit.security.provider.ECDSAPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.extensions.PKCS12ExportPermission;

import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.OutputStream;
import java.security.KeyException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes a user's private keys and certificates, together with the CA
 * certificate chain, to a password protected PKCS-12 store. The mode
 * selects whether the decryption key, the signing key or both are exported.
 */
class PKCS12CredentialWriter extends PrivateKeyEncoder {

  private X509Certificate[] certificates;
  OutputStream output = null;
  private CredentialSource credentials = null;

  /**
   * 0 exports the signing key, 1 the decryption key, 2 both, and 3 every exportable key. A
   * non-null certificate list takes the mode 3 path in write whatever the mode.
   */
  private int mode = -1;
  private boolean written = false;
  /**
   * Replaced by the constructor argument. write rejects it when it is below the client settings
   * minimum.
   */
  private int hashCount = 2000;


  /**
   * Unwraps the key used for storing, if needed.
   */
  private final PrivateKey unwrapKey(PrivateKey p) throws KeyException {
    // A CertifiedPrivateKey is rebuilt as a plain key chosen by algorithm name, while other keys
    // pass through unchanged. The encoded bytes are wiped on every path.
    PrivateKey k = null;
    byte[] enc = null;

    try {
      if (p instanceof CertifiedPrivateKey) {

        // Unwrap the key.
        enc = PrivateKeyEncoder.getKeyBytes(p);

                        if (p.getAlgorithm().equals("RSA"))
                            k = new RSAPrivateKey(enc);
                        else if (p.getAlgorithm().equals("DSA"))
                            k = new DSAPrivateKey(enc);
                        else if (p.getAlgorithm().equals("ECDSA"))
                          k = new ECDSAPrivateKey(enc);
                        else
                            throw new KeyException("Invalid private key type!");
      } else{
        k = p;
      }
        } catch (Exception e) {
            throw new KeyException("Could not parse key: "+e.getMessage());
        } finally {
        SecureUtils.wipe(enc);
        enc = null;
        }

        return k;
  }


  /**
   * Checks if the user is allowed to export keys.
   */
  private static boolean isExportPermitted(X509Certificate c) {
    // A null certificate imposes no restriction. A certificate without the extension, or whose
    // extension cannot be read, forbids export.
    if (c == null)
      return true;

    try {
      PKCS12ExportPermission perm = (PKCS12ExportPermission) c.getExtension(PKCS12ExportPermission.oid);
      if (perm == null)
        return false;

      return perm.exportPermitted();
    } catch (Exception e) {
    }

    return false;
  }


  /**
   * Creates a description string for an encoded key.
   */
  private String describeKey(X509Certificate c) {
    KeyUsage u = (KeyUsage) c.getKeyUsageExtension();
    StringBuffer s = new StringBuffer(c.getSubjectDN().toString());

    // The first matching test wins, so a key with both usages set, or with no usage extension, is
    // labelled for signing and decryption.
    if (u == null || (u.isSet(4) && u.isSet(1)))
      s.append(" Signing and Decryption Key");
    else if ((u.isSet(4)) || (u.isSet(16)))
      s.append(" Decryption Key");
    else if (u.isSet(1))
      s.append(" Signing Key");
    else if (u.isSet(2))
      s.append(" Non-repudiation Key");
    else
      s.append(" Private Key");

    return s.toString();
  }


  /**
   * Finds all exportable keys with matching certificates.
   *
   * @return List of X509Certificates of all the keys that may be exported.
   */
  private List findExportableCertificates() throws UserFatalException {
    // Without a pre-set list, this returns every key certificate that permits export. With one, it
    // returns each non-null permitted certificate whose key is found by issuer and serial. Order
    // follows the source.
    List exportable = new ArrayList();
    int i;

    // Find all the keys that we will export.
    IdentityStore keys = credentials.getIdentityStore();

    // If no pre-set certificate list, just export everything.
    if (certificates == null) {
      List l = keys.getKeyInfos();
      Iterator iter = l.iterator();

      // For each key, get its certificate, if any, and keep it
      // if export is permitted.
      while (iter.hasNext()) {
        CmpSigningKeyInfo ki = (CmpSigningKeyInfo) iter.next();
        X509Certificate cert = ki.getCertificate();

        if (cert != null) {
          if (isExportPermitted(cert))
            exportable.add(cert);
        }
      }
    } else {
      // If there is a pre-set certificate list, export each certificate
      // whose key the user has - if allowed.
      for (i = 0; i < certificates.length; i++) {
        if (certificates[i] == null)
          continue;

        if (!isExportPermitted(certificates[i]))
          continue;

        CmpSigningKeyInfo ki = keys.findKeyInfo((Name) certificates[i].getIssuerDN(),
            certificates[i].getSerialNumber());

        if (ki != null)
          exportable.add(certificates[i]);
      }
    }

    return exportable;
  }


  /**
   * Check if this user is allowed to export his keys.
   */
  private boolean canExport() {

    // Check the underlying structures.
    if (credentials == null || credentials.getUser() == null)
      return false;

    // Credentials from a source of type 7, the value PKCS12CredentialReader returns, skip the
    // client settings until this writer has written once. Mode 3 checks only the settings, not any
    // certificate.
    User u = credentials.getUser();


    // If the credentials were read from a PKCS12 file, export is allowed.
    if (credentials.getSource().getCredentialType() == 7) {
      if (!isWritten())
        return true;
    }

    // Check the Client Settings.
    if (u.getClientSettings() == null)
      return false;

    if (u.getClientSettings().getPermitP12Export() == false)
      return false;

    try {
      // If there are existing keys, we will need to check the permissions
      // of those keys.
      if (mode == 1 || mode == 2) {

        X509Certificate c = u.getEncryptionCertificate();

        if (!isExportPermitted(c))
          return false;
      }

      if (mode == 0 || mode == 2) {

        X509Certificate c = u.getVerificationCertificate();

        if (!isExportPermitted(c))
          return false;
      }
    } catch (UserNotLoggedInException ex) {
      return false;
    }

    return true;
  }


  /**
   * Get the minimum hash count.
   *
   * @return Hash count.
   */
  private int getMinimumHashCount() throws UserFatalException {

    // Check the underlying structures.
    if (credentials == null || credentials.getUser() == null)
      throw new UserFatalException("User is not logged in.");

    if (credentials.getUser().getClientSettings() == null)
      throw new UserFatalException("Client Settings are not available.");

    // Throws rather than falling back to a default when no user or client settings are present.
    return credentials.getUser().getClientSettings().getPKCS12ExportMinimumHashCount();
  }

  void setCertificates(X509Certificate[] c) {
    certificates = c;
  }

  void setPasswords(SecureStringBuffer password, SecureStringBuffer confirm) throws UserFatalException {
  }


  @SuppressWarnings({ "unchecked" })
  void write() throws UserFatalException {

    // Check if this action is permitted.
    try {
      // canExport can pass PKCS12-read credentials without client settings, but the hash-count
      // check that follows still needs them. It fails with UserFatalException when they are
      // absent.
      if (!canExport())
        throw new UserFatalException(
            "PKCS-12 Export is forbidden for the requested key(s).");

      // Check the required minimum hash count.
      if (hashCount<getMinimumHashCount())
      throw new UserFatalException(
              "Hash count is lower than the minimum permitted value ("+getMinimumHashCount()+").");

    User u = credentials.getUser();
    // The chain length sizes every certs array below, leaving room after the user certificates.
    X509Certificate[] chain = u.getCaCertificateChain();

      IdentityStore digId = credentials.getIdentityStore();
      CmpSigningKeyInfo ki = null;

    // Find the private keys, if any.
    PrivateKey dek = null;
    // Both keys are unwrapped up front, but a missing key is only an error when the mode asks for
    // it.
    ki = digId.getDecryptionKeyInfo();
    if (ki != null) {
              dek = unwrapKey(ki.getPrivateKey());
    } else {
      // If we are asking for the decryption keys, complain.
      if (mode == 1 || mode == 2)
            throw new UserFatalException("Attempting to export User's decryption key, but User has no decryption key");
    }

    PrivateKey vek = null;
    ki = digId.getSigningKeyInfo();
    if (ki != null) {
              vek = unwrapKey(ki.getPrivateKey());
    } else {
      // If we are asking for the signing keys, complain.
      if (mode == 0 || mode == 2)
            throw new UserFatalException("Attempting to export User's signing key, but User has no signing key");
    }

    KeyBag[] keys = null;
    CertificateBag[] certs = null;

    X509Certificate encRootCert = u.getEncryptionCertificate();
    X509Certificate verRootCert = u.getVerificationCertificate();
    int num = 0;

    // Export all exportable keys, or the keys of the pre-set certificates.
    if (mode == 3 || certificates != null) {

      List exportable = findExportableCertificates();
      if (exportable.size() == 0)
        throw new UserFatalException("There are no keys that can be exported");

      keys = new KeyBag[exportable.size()];
      certs = new CertificateBag[chain.length + exportable.size()];

      Iterator it = exportable.iterator();
      int i = 0;

      // Add all the keys that we have.
      while (it.hasNext()) {
        X509Certificate cert = (X509Certificate) it.next();

        // Find the key it represents.
        ki = digId.findKeyInfo((Name) cert.getIssuerDN(), cert.getSerialNumber());

        // Extract the key, unwrap it.
        PrivateKey kk = unwrapKey(ki.getPrivateKey());
        // The serial number's two's-complement bytes link the key bag to its certificate bag. For
        // example, serial 255 gives {0x00, 0xFF} and serial 4660 gives {0x12, 0x34}.
        byte[] keyId = cert.getSerialNumber().toByteArray();

        keys[i] = new KeyBag(kk);
        keys[i].setLocalKeyID(keyId);
        keys[i].setFriendlyName(describeKey(cert));
        certs[i] = new CertificateBag(cert);
        certs[i].setLocalKeyID(keyId);
        i++;
      }

      num = i;

    } else if (mode == 1) {
      certs = new CertificateBag[chain.length + 1];
      keys = new KeyBag[1];
      keys[0] = new KeyBag(dek);
      keys[0].setFriendlyName(encRootCert.getSubjectDN().toString()
          + " Decryption Key");

      byte[] keyId = encRootCert.getSerialNumber().toByteArray();
      keys[0].setLocalKeyID(keyId);

      certs[0] = new CertificateBag(encRootCert);
      certs[0].setLocalKeyID(keyId);

      num = 1;

    } else if (mode == 0) {
      certs = new CertificateBag[chain.length + 1];
      keys = new KeyBag[1];
      keys[0] = new KeyBag(vek);
      keys[0].setFriendlyName(verRootCert.getSubjectDN().toString()
          + " Signing Key");

      byte[] keyId = verRootCert.getSerialNumber().toByteArray();
      keys[0].setLocalKeyID(keyId);

      certs[0] = new CertificateBag(verRootCert);
      certs[0].setLocalKeyID(keyId);

      num = 1;

    } else if (mode == 2) {
      // See if encryption and verification keys are the same.
      if (dek.equals(vek)) {
        // Encryption is the same as signing. Export only one.
        keys = new KeyBag[1];
        // The shared key is labelled and identified from the verification certificate only; the
        // encryption certificate is not written.
        keys[0] = new KeyBag(vek);

        certs = new CertificateBag[chain.length + 1];

        keys[0].setFriendlyName(verRootCert.getSubjectDN().toString()
            + " Signing and Decryption Key");

        byte[] keyId = verRootCert.getSerialNumber().toByteArray();
        keys[0].setLocalKeyID(keyId);

        certs[0] = new CertificateBag(verRootCert);
        certs[0].setLocalKeyID(keyId);

        num = 1;

      } else {
        keys = new KeyBag[2];
        certs = new CertificateBag[chain.length + 2];

        keys[0] = new KeyBag(vek);
        keys[0].setFriendlyName(verRootCert.getSubjectDN().toString()
            + " Signing Key");

        byte[] keyId = verRootCert.getSerialNumber().toByteArray();
        keys[0].setLocalKeyID(keyId);

        keys[1] = new KeyBag(dek);
        keys[1].setFriendlyName(encRootCert.getSubjectDN().toString()
            + " Decryption Key");

        byte[] encKeyId = encRootCert.getSerialNumber().toByteArray();
        keys[1].setLocalKeyID(encKeyId);

        certs[0] = new CertificateBag(verRootCert);
        certs[0].setLocalKeyID(keyId);

        certs[1] = new CertificateBag(encRootCert);
        certs[1].setLocalKeyID(encKeyId);

        num = 2;
      }
    } else {
      // Thrown inside the try, so callers receive it wrapped as UserFatalException.
      throw new RuntimeException("Invalid mode.");
    }

    // CA chain certificates fill the slots after the num user certificates and carry no local key
    // ID.
    for (int i = 0; i < chain.length; i++)
      certs[i + num] = new CertificateBag(chain[i]);

      PKCS12 pkcs12 = new PKCS12(keys, certs, hashCount);

      // The file is protected with the password of the source credentials, and the char copy is
      // wiped even when encryption fails.
      char[] pp = credentials.getPassword().toCharArray();

      try {
            pkcs12.encrypt(pp);
      } finally {
            SecureUtils.wipe(pp);
      }

      pkcs12.writeTo(output);

      // Set only after a successful writeTo. From then on it blocks setCredentialSource and ends
      // the PKCS12-source shortcut in canExport.
      written = true;
    } catch (Exception ex) {
      throw new UserFatalException("Could not write PKCS12 data", ex);
    }
  }

  int getWriterType() {
    return 4;
  }

  /**
   * Only source types 0, 1, 7, 8 and 10 are accepted, and no source may be set once this writer
   * has written.
   */
  void setCredentialSource(CredentialSource c) throws UserFatalException {
    int type = c.getCredentialType();

    if ((type == 0) || (type == 1)
          || (type == 8) || (type == 7)
          || (type == 10)) {
      if (!isWritten()) {
        credentials = c;
      } else {
        throw new UserFatalException("A Digital Identity store has already been written, multiple writes with the same PKCS12Writer object");
      }
    } else {
      throw new UserFatalException("Invalid credential reader/credential writer combination; a PKCS12Writer cannot be used to write a Digital Identity store that was read using a " +  c.getClass().getName());
    }
  }


  /**
   * Check if this writer has written the credentials.
   *
   * @return True once the credentials have been written.
   */
  boolean isWritten() {
    return written;
  }


  /**
   * Creates a PKCS12CredentialWriter.
   *
   * @param out            OS where Credential data is to be written. It will be encrypted
   *                       using the password.
   * @param mode           defines which keys are exported
   * @param h              the hash count
   */
  PKCS12CredentialWriter(OutputStream out, int mode, int h) {

    // Neither mode nor hash count is checked here. An unknown mode fails in write unless a
    // certificate list is set, and a low hash count is also rejected there.
    super();
    output = out;
    hashCount = h;
    written = false;
    this.mode = mode;
  }
}
