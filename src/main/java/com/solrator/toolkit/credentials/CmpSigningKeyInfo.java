/*
 * Holds one private key with its certificate, a string identifier and a CertRecord of usage data,
 * for the profile loaders. The identifier is either given or derived from the certificate's issuer
 * and serial number. equals compares only the identifier, so lists of these objects can be matched
 * by it, as mergeKeyInfo in TokenProfile does. setCertificate also copies the certificate's key
 * usage bits into the CertRecord, and toProviderKey later reads them to choose the sign and
 * key-agreement flags of the provider key it builds. destroyKey wipes provider keys and drops the
 * reference.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.util.PEMString;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PrivateKey;

final class CmpSigningKeyInfo {

    /**
     * Usage data for the key. Every constructor leaves it non-null, and setCertificate and
     * toProviderKey depend on that.
     */
    private CertRecord otherData;

    private X509Certificate certificate;

    /**
     * The only field equals compares. It is never null after construction, because each
     * constructor either sets it or throws.
     */
    private String keyIdentifier;

    private PrivateKey key;

    private EntrustEventReason eventReason;

    /**
     * Wipes the key's secret material when the key is the toolkit provider's PrivateKey. Any other
     * key type raises ClassCastException, which is ignored. The reference is cleared in every
     * case, so getKey returns null afterwards. TokenProfile.clear calls this for each
     * auxiliary-file key.
     */
    void destroyKey() {
        try {
            if (key != null) {
                ((com.solrator.toolkit.security.provider.PrivateKey) key)
                        .destroyCriticalData();
            }
        } catch (ClassCastException ex) {
        } finally {
            key = null;
        }
    }

    /**
     * Replaces the key with a CertifiedPrivateKey built from its encoding, unless it already is a
     * provider key. Requires key and otherData to be set. With no recorded key usage both flags
     * are true. Otherwise bit 1 or 2 sets the sign flag and bit 4 or 8 sets the key-agreement
     * flag. Example: usage 6 gives sign true (bit 2) and key agreement true (bit 4); usage 1 gives
     * sign true and key agreement false.
     */
    void toProviderKey() throws KeyException {
        if (key instanceof com.solrator.toolkit.security.provider.PrivateKey)
            return;
        boolean sign = true;
        boolean key_agreement = true;
        Integer usage = otherData.getKeyUsage();
        if (usage != null) {
            int bits = usage.intValue();
            sign = (bits & 2) != 0 || (bits & 1) != 0;
            key_agreement = (bits & 4) != 0 || (bits & 8) != 0;
        }
        // Algorithm names other than RSA, DSA and ECDSA, compared case-insensitively, leave the
        // type at 0.
        int ktype = 0;
        String algo = key.getAlgorithm();
        if (algo.equalsIgnoreCase("RSA"))
            ktype = 1;
        else if (algo.equalsIgnoreCase("DSA"))
            ktype = 2;
        else if (algo.equalsIgnoreCase("ECDSA"))
            ktype = 3;
        key = new com.solrator.toolkit.security.provider.CertifiedPrivateKey(
                ktype, key.getEncoded(), sign, key_agreement, null);
    }

    /**
     * Two instances are equal when their identifiers are both null or are equal strings. Key,
     * certificate and usage data are ignored, so List.indexOf finds the entry for the same issuer
     * and serial even when it was built from different objects.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj != null && obj.getClass() == getClass()) {
            CmpSigningKeyInfo cast = (CmpSigningKeyInfo) obj;
            return keyIdentifier == cast.getKeyIdentifier()
                    || keyIdentifier != null
                    && keyIdentifier.equals(cast.getKeyIdentifier());
        } else {
            return false;
        }
    }

    void setEventReason(EntrustEventReason er) {
        eventReason = er;
    }

    /**
     * Unlike setChainCertificate, this also recomputes the identifier from the certificate and
     * stores its key usage bits in otherData. Any failure while reading the extension, including a
     * certificate that has none, is swallowed and leaves the recorded usage unchanged.
     */
    void setCertificate(X509Certificate cert) {
        if (cert == null) {
            throw new IllegalArgumentException("'cert' cannot be null");
        } else {
            certificate = cert;
            keyIdentifier = keyIdentifierOf(cert);
            try {
                KeyUsage ext = (KeyUsage) cert
                        .getExtension(iaik.x509.extensions.KeyUsage.oid);
                otherData.setKeyUsage(new Integer(ext.get()));
            } catch (Exception exc) {
            }
            return;
        }
    }

    /**
     * Sets only the certificate. It accepts null and keeps the current identifier and usage data.
     * TokenProfile uses it to attach a certificate to a key whose identifier came from the token.
     */
    void setChainCertificate(X509Certificate cert) {
        certificate = cert;
    }

    void setOtherData(CertRecord cr) {
        if (cr == null)
            throw new IllegalArgumentException("'otherData'  cannot be null");
        otherData = cr;
    }

    void setKeyIdentifier(String kid) {
        if (kid == null) {
            throw new IllegalArgumentException("'keyIdentifier'  cannot be null");
        } else {
            keyIdentifier = kid;
            return;
        }
    }

    void setKey(PrivateKey pk) {
        if (pk == null)
            throw new IllegalArgumentException("'key' cannot be null");
        key = pk;
    }

    EntrustEventReason getEventReason() {
        return eventReason;
    }

    CertRecord getOtherData() {
        return otherData;
    }

    /** The name EntrustPKIXCMPv1 and TokenWriter use for getOtherData. */
    CertRecord getCertRecord() {
        return otherData;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    String getKeyIdentifier() {
        return keyIdentifier;
    }

    PrivateKey getKey() {
        return key;
    }

    /** The name EntrustPKIXCMPv1 and the PKCS#12 writer use for getKey. */
    PrivateKey getPrivateKey() {
        return key;
    }

    /**
     * Shares the source's key, certificate and event reason references. otherData is a new
     * CertRecord built from the source's, so replacing otherData on either instance leaves the
     * other's unchanged.
     */
    CmpSigningKeyInfo(CmpSigningKeyInfo source) {
        if (source == null) {
            throw new IllegalArgumentException("'keyInfo' cannot be null");
        } else {
            key = source.key;
            keyIdentifier = source.keyIdentifier;
            certificate = source.certificate;
            otherData = new CertRecord(source.otherData);
            eventReason = source.eventReason;
            return;
        }
    }

    /**
     * At least one of keyIdentifier and certificate must be non-null, and key and otherData must
     * be non-null. A given identifier takes precedence over one derived from the certificate. The
     * certificate is assigned directly, so its key usage is not copied into otherData.
     */
    CmpSigningKeyInfo(PrivateKey key, String keyIdentifier,
            X509Certificate certificate, CertRecord otherData) {
        if (keyIdentifier == null && certificate == null)
            throw new IllegalArgumentException(
                    "Both 'keyIdentifier' and 'cert' cannot be null");
        setKey(key);
        this.certificate = certificate;
        if (keyIdentifier == null)
            this.keyIdentifier = keyIdentifierOf(certificate);
        else
            this.keyIdentifier = keyIdentifier;
        setOtherData(otherData);
    }

    CmpSigningKeyInfo(PrivateKey key, X509Certificate cert) {
        setKey(key);
        // Created before setCertificate, because that method writes the certificate's key usage
        // into it.
        otherData = new CertRecord();
        setCertificate(cert);
    }

    /**
     * Leaves the certificate null; a caller can attach one later with setChainCertificate.
     */
    CmpSigningKeyInfo(PrivateKey key, String keyIdentifier) {
        setKey(key);
        setKeyIdentifier(keyIdentifier);
        otherData = new CertRecord();
    }

    /**
     * Builds the same identifier format as keyIdentifierOf: the Base64 of the DER-encoded issuer
     * name passed through PEMString, then a comma, then the serial number in decimal. For serial
     * 4660 the string ends in ',4660'. Both arguments are required.
     */
    static String issuerSerialIdentifier(Name issuerDN, BigInteger serialNumber) {
        if (issuerDN == null)
            throw new IllegalArgumentException("'issuerDN' cannot be null");
        if (serialNumber == null)
            throw new IllegalArgumentException("'serialNumber' cannot be null");
        String issDn = Util.toASCIIString(Util.Base64Encode(DerCoder
                .encode(issuerDN.toASN1Object())));
        return (new StringBuffer())
                .append((new PEMString(issDn)).getPemString())
                .append(",")
                .append(serialNumber).toString();
    }

    /**
     * Derives the identifier that the constructors and setCertificate assign, in the format
     * issuerSerialIdentifier uses. The issuer is cast to Name, so the certificate's getIssuerDN
     * must return one.
     */
    static String keyIdentifierOf(X509Certificate certificate) {
        if (certificate == null) {
            throw new IllegalArgumentException(
                    "'certificate' cannot be null");
        } else {
            String issDn = Util.toASCIIString(Util.Base64Encode(DerCoder
                    .encode(((Name) certificate.getIssuerDN()).toASN1Object())));
            return (new StringBuffer())
                    .append((new PEMString(issDn)).getPemString())
                    .append(",")
                    .append(certificate.getSerialNumber()).toString();
        }
    }

}
