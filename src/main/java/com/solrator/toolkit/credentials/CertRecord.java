package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import java.math.BigInteger;

/**
 * What a digital identity records beside a key and its certificate: the key usage bits of the
 * certificate (bit i = 1 << i), whether a key update has replaced the key (a history entry), the
 * key's number in the user's key history, which a key update increments for the new key, the usage
 * name ("Verification", "Encryption") and the certificate type and definition of the Security
 * Manager's policy.
 */
final class CertRecord {

    private Integer keyUsage;
    private Boolean used;
    private Integer serialNumber;
    private String usage;
    private EntrustCertInfoId certType;
    private EntrustCertInfoId certDefn;

    CertRecord() {
    }

    CertRecord(CertRecord source) {
        keyUsage = source.keyUsage;
        used = source.used;
        serialNumber = source.serialNumber;
        usage = source.usage;
        certType = source.certType;
        certDefn = source.certDefn;
    }

    Integer getKeyUsage() {
        return keyUsage;
    }

    void setKeyUsage(Integer keyUsage) {
        this.keyUsage = keyUsage;
    }

    void setUsed(Boolean used) {
        this.used = used;
    }

    Boolean getUsed() {
        return used;
    }

    /** Whether a key update has replaced this key: the entry is history, not the latest. */
    boolean isUsed() {
        return Boolean.TRUE.equals(used);
    }

    String getUsage() {
        return usage;
    }

    void setUsage(String usage) {
        this.usage = usage;
    }

    /** The identifier of the certificate type, null if the entry has none. */
    BigInteger getCertTypeId() {
        return certType == null ? null : certType.getId();
    }

    void setCertType(EntrustCertInfoId certType) {
        this.certType = certType;
    }

    EntrustCertInfoId getCertDefn() {
        return certDefn;
    }

    void setCertDefn(EntrustCertInfoId certDefn) {
        this.certDefn = certDefn;
    }

    Integer getSerialNumber() {
        return serialNumber;
    }

    void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }
}
