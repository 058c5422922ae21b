package com.solrator.toolkit.credentials;

/**
 * What a digital identity records beside a key and its certificate: the key usage bits of the
 * certificate (bit i = 1 << i), whether a key update has replaced the key, and the key's number in
 * the user's key history, which a key update increments for the new key.
 */
final class CertRecord {

    private Integer keyUsage;
    private Boolean used;
    private Integer serialNumber;

    CertRecord() {
    }

    CertRecord(CertRecord source) {
        keyUsage = source.keyUsage;
        used = source.used;
        serialNumber = source.serialNumber;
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

    Integer getSerialNumber() {
        return serialNumber;
    }

    void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }
}
