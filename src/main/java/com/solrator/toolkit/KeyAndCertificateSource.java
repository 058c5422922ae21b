package com.solrator.toolkit;

import com.solrator.toolkit.credentials.DigitalIdentity;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * The keys and certificates of a logged in user for signing, encrypting and decrypting, the chain of
 * its CA certificates to the root and the verifier that validates certificates to that root.
 */
public class KeyAndCertificateSource {

    private final DigitalIdentity identity;
    private final PrivateKey signingKey;
    private final X509Certificate verificationCertificate;
    private final X509Certificate encryptionCertificate;
    private final X509Certificate[] certificateChain;

    /** @throws UserFatalException if the CA certificates of the user do not reach a root */
    public KeyAndCertificateSource(User user) throws UserNotLoggedInException, UserFatalException {
        // Checked first, because the User getters below would otherwise throw
        // UserNotLoggedInException.
        if (!user.isLoggedIn())
            throw new UserNotLoggedInException("The user is not logged in");
        // Everything is read once here, so a later logout or key update of the user does not
        // change this source.
        identity = user.getDigitalIdentity();
        signingKey = user.getSigningKey();
        verificationCertificate = user.getVerificationCertificate();
        encryptionCertificate = user.getEncryptionCertificate();
        certificateChain = user.getCaCertificateChain();
        // The chain must end in a self-signed certificate. An empty chain, where the user has no
        // CA certificate, is refused as well.
        if (certificateChain.length == 0 || !certificateChain[certificateChain.length - 1].isSelfSigned())
            throw new UserFatalException("The CA certificates of the user do not reach a root CA");
    }

    public PrivateKey getSigningKey() {
        return signingKey;
    }

    public X509Certificate getVerificationCertificate() {
        return verificationCertificate;
    }

    public X509Certificate getEncryptionCertificate() {
        return encryptionCertificate;
    }

    /** The CA certificates from the user's issuing CA up to the root. */
    public X509Certificate[] getCertificateChain() {
        // Returns the array itself, so callers share it with this source.
        return certificateChain;
    }

    /** The user's decryption key of the certificate with that issuer and serial number, null if none. */
    public PrivateKey getDecryptionKey(Name issuer, BigInteger serialNumber) {
        return identity.getDecryptionKey(issuer, serialNumber);
    }

    public CertVerifier getCertVerifier() {
        return identity.getCertVerifier();
    }

    public ValidationInfo getCertStore() {
        // Asks the identity for its verifier on every call, the same way getCertVerifier does.
        return identity.getCertVerifier().getCertificateStore();
    }
}
