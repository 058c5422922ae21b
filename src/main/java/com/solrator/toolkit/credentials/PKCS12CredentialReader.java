package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.CertifiedPrivateKey;
import com.solrator.toolkit.security.provider.ECDSAPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.AuthenticatedSafe;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs12.SafeBag;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;

/*
 * Reads credentials from PKCS12 files.
 */
class PKCS12CredentialReader extends CredentialSource {
  private X509Certificate[] certificates = null;
  private PKCS12 pkcs12 = null;

  /**
   * Only a readable BasicConstraints extension with the CA flag unset rejects the certificate. A
   * missing or unparsable extension counts as a CA.
   */
  private boolean isCa(X509Certificate cert) {
    BasicConstraints bc = null;
    try {
      bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
    } catch(X509ExtensionInitException ex) {
      return true;
    }

    if (bc != null)
      return bc.ca();

    return true;
  }


  /**
   * Matches keys to certificates.
   *
   * @return The key and certificate pairs, in the same order as the keys.
   */
  private InternalPKCS12Reader.KeyAndCertificate[] matchKeysToCertificates(List keys, List certs)
    throws PKCSException {

    // Pairs each key with the certificate whose public key verifies a signature made by that key
    // over a fixed string. Any key left unmatched, including a key that is not RSA, DSA or ECDSA,
    // fails the whole call.
    int i, j;
    InternalPKCS12Reader.KeyAndCertificate[] matches = new InternalPKCS12Reader.KeyAndCertificate[keys.size()];
    PrivateKey p = null;

    // Generate a string to sign.
    byte[] str = "fixed string for signing".getBytes();

    // For each unknown key, find its certificate.
    for (i = 0; i < keys.size(); i++) {

      boolean found = false;

      // Test against each certificate.
      for (j = 0; j < certs.size(); j++) {
        X509Certificate cert = (X509Certificate) certs.get(j);

        p = (PrivateKey) keys.get(i);
        int k = 0;

        // Create the appropriate signature algorithm.
        try {
          Signature signer = null;
          if ( p instanceof RSAPrivateKey ) {
            signer = Signature.getInstance("SHA/RSA", "Entrust");
            // k records the key type for CertifiedPrivateKey: 1 for RSA, 2 for DSA, 3 for ECDSA.
            k = 1;
          } else if (p instanceof DSAPrivateKey) {
            signer = Signature.getInstance("DSA", "Entrust");
            k = 2;
          } else if (p instanceof ECDSAPrivateKey) {
            signer = Signature.getInstance("ECDSA", "Entrust");
            k = 3;
          } else {
            continue;
          }

          // Sign the challenge data with the ith private key
          signer.initSign(p);
          signer.update(str);
          byte[] signature = signer.sign();

          // Check signature
          signer.initVerify(cert.getPublicKey());
          signer.update(str);
          if (signer.verify(signature) == true) {
            matches[i] = new InternalPKCS12Reader.KeyAndCertificate();
            CertifiedPrivateKey cpk = new CertifiedPrivateKey(k, p.getEncoded(), true, true, cert);
            matches[i].key = cpk;
            matches[i].certificate = cert;
            found = true;
            // Removing the matched certificate stops a second key from claiming it, and leaves the
            // caller's list holding only unmatched certificates for the CA search. The break right
            // after keeps the index valid.
            certs.remove(j);
            break;
          }

        } catch (Exception ex) {
          // A failure against one certificate, such as a public key of another algorithm, only
          // moves on to the next certificate.
          continue;
        }
      }

      // If no certificate matched this key, stop...
      if (!found)
        throw new PKCSException("Could not match keys to certificates.");
    }

    return matches;
  }


  /**
   * Both shrouded and plain key bags are read through KeyBag, and keys keep bag order. With no
   * safes, both lists stay empty and login then reports that no keys were found.
   */
  private void collectBags(List keys, List certs) {
    int i, j;

    AuthenticatedSafe[] safes = pkcs12.getAuthenticatedSafes();
    if (safes == null)
      return;

      for (i = 0; i < safes.length; i++) {

      // Check each SafeBag
      SafeBag[] bags = safes[i].getSafeBags();

        for (j = 0; j < bags.length; j++) {
        ObjectID type = bags[j].getBagType();

          // Is it a key?
        if (type.equals(ObjectID.pkcs12_pkcs8ShroudedKeyBag) || type.equals(ObjectID.pkcs12_keyBag))
            keys.add(((KeyBag)bags[j]).getPrivateKey());
          // Is it a certificate?
          else if (type.equals(ObjectID.pkcs12_certBag))
            certs.add(((CertificateBag)bags[j]).getCertificate());
      }
    }
  }


  /**
   * Reads user from PKCS12 structure.
   * Assumes all private keys in the file are for different levels for this user.
   */
  @SuppressWarnings({ "unchecked" })
  void login(User user, SecureStringBuffer pword) throws UserFatalException, UserBadPasswordException, CertificateException {
    char[] p = null;
    int i;

    super.user = user;

    // Collect all the certificates and private keys.
    List keys = new ArrayList();
    List certs = new ArrayList();

    try {

      // Verify the integrity MAC.
      p = pword.toCharArray();
      // The MAC is checked before decrypting so that a wrong password surfaces as
      // UserBadPasswordException. Every other failure here becomes UserFatalException carrying
      // only the message.
      if (!pkcs12.verify(p))
        throw new UserBadPasswordException("Incorrect password.");

      // Decrypt the contents.
      pkcs12.decrypt(p);
    } catch (UserBadPasswordException e) {
      throw e;
    } catch (Exception e) {
      throw new UserFatalException(e.getMessage());
    } finally {
      // Wiped in finally so the char copy is cleared on success, on a bad password and on failure
      // alike.
      SecureUtils.wipe(p);
      p = null;
    }

    try {

      collectBags(keys, certs);

      // There must be at least one key.
      if (keys.size() == 0)
        throw new PKCSException("Did not find any keys.");

      // Match the keys to the certificates.
      InternalPKCS12Reader.KeyAndCertificate[] kc = null;

      kc = matchKeysToCertificates(keys, certs);

      // Add pre-loaded certificates, if any.
      if (certificates != null) {
        // Pre-loaded certificates go after the file's own, so the first-match CA search prefers
        // certificates from the file.
        for (i = 0; i < certificates.length; i++) {
          if (certificates[i] != null)
            certs.add(certificates[i]);
        }
      }

      // The first user certificate is used to find the CA certificate
      // for this user.
      X509Certificate c = kc[0].certificate;

      // The first key's certificate alone decides the CA, so the key order from collectBags
      // matters.
      X509Certificate ca = null;
      X509Certificate rootCa = null;
      List intermediates = new ArrayList();

      // Find the CA certificate.
      for (i = 0; i < certs.size() && ca == null; i++) {
        ca = (X509Certificate) certs.get(i);

        // Candidate.
        if (!c.getIssuerDN().equals(ca.getSubjectDN())) {
          ca = null;
          continue;
        } else if (ca.isSelfIssued()) {
          // A self-issued CA certificate needs no further chain.
          if (!isCa(ca))
            ca = null;
          // A self-issued issuer ends the search with rootCa left null and no intermediates.
          continue;
        } else if (!isCa(ca)) {
          ca = null;
          continue;
        } else {
          // We have a CA certificate that is not self-signed. We need to find the top-level CA certificate
          // and store all certificates from said CA to the top-level.
          boolean done = false;
          Name nextIssuer = (Name) ca.getIssuerDN();

          // Walks issuer names upward until it reaches a self-issued certificate. A missing or
          // non-CA link throws UserFatalException, which ends the whole login rather than trying
          // the next candidate.
          while (!done) {
            // Find the issuer certificate of the current ca certificate (note, not the user certificate c).
            X509Certificate iss = null;

            for (int j = 0; j < certs.size() && iss == null; j++) {
              X509Certificate testIss = (X509Certificate) certs.get(j);

              if (testIss.getSubjectDN().equals(nextIssuer))
                iss = testIss;
            }

            // If we find none, we should complain.
            if (iss == null)
              throw new UserFatalException("Unusable PKCS12 file: Could not find top-level root CA certificate.");

            // If the certificate is not a CA certificate, complain.
            if (!isCa(iss))
              throw new UserFatalException("Unusable PKCS12 file: Could not find valid top-level root CA certificate.");

            // If the certificate is self-issued, it is the root and we are done.
            if (iss.isSelfIssued()) {
              done = true;
              rootCa = iss;
            } else {
              // We have a subordinate CA. Add it to the certificate graph and the identity's intermediates.
              CertificateGraph g = CertificateGraph.Graph();
              g.addCertificate(iss);
              intermediates.add(iss);

              // Make the new certificate issuer the current one.
              // Continue via the while loop.
              Name n = (Name) iss.getIssuerDN();
              nextIssuer = n;
            }
          }
        }
      }

      if (ca == null)
        throw new PKCSException("No valid CA certificate for this user");

      // Make sure that all certificates we have belong to the same CA.
      for (i = 1; i < kc.length; i++) {
        // Only issuer names are compared; the other user certificates are not checked against the
        // chain itself.
        if (!kc[i].certificate.getIssuerDN().equals(ca.getSubjectDN()))
          throw new PKCSException("User certificates are from different CAs.");
      }

      // Now take the certificates and private keys and create the right IdentityStore objects for them.
      identityStore = new IdentityStore(pword);

      for (i = 0; i < kc.length; i++) {
        CmpSigningKeyInfo ki = new CmpSigningKeyInfo(kc[i].key, kc[i].certificate);
        identityStore.addKeyInfo(ki);
      }
      // ca is the direct issuer of the first user certificate. The intermediates run from ca's
      // issuer upward and exclude both ca and the root.
      identityStore.setCaCertificate(ca);
      identityStore.setRootCaCertificate(rootCa);
      identityStore.setCaCertificates(intermediates);
    } catch (UserFatalException e) {
      // Rethrown as is so that chain messages reach the caller. Anything else, including
      // PKCSException, becomes "Invalid PKCS12 file".
      throw e;
    } catch (Exception ex) {
      throw new UserFatalException("Invalid PKCS12 file", ex);
    }

    // The password is kept only after the identity store is fully built.
    setPassword(pword);
  }

  void verifyUser(User user, SecureStringBuffer pword) throws CertificateException,
      UserBadPasswordException {
  }


  int getCredentialType() {
    return 7;
  }


  /**
   * Creates a PKCS12CredentialReader.
   *
   * @param  in     The stream with the PKCS12 data.
   * @param  certs  Certificates that may be necessary to complete the chain
   *                (only used if not included in the PKCS12 structure).
   * @exceptions IOException, PKCSParsingException
   */
  PKCS12CredentialReader(InputStream in, X509Certificate[] certs)
      throws IOException, PKCSParsingException {

    super();
    pkcs12 = new PKCS12(in);
    certificates = certs;
  }

  PKCS12CredentialReader(InputStream in) throws IOException, PKCSParsingException {

    // Leaves certificates null, so only certificates inside the file can complete the chain.
    super();
    pkcs12 = new PKCS12(in);
  }
}
