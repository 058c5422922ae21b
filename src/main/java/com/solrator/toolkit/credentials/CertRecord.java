package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * What a digital identity records beside a key and its certificate: the key usage bits of the
 * certificate (bit i = 1 << i), whether a key update has replaced the key (a history entry), the
 * key's number in the user's key history, which a key update increments for the new key, the usage
 * name ("Verification", "Encryption") and the certificate type and definition of the Security
 * Manager's policy. Stores keep it as text: toEncodedString gives "name=value" pairs separated by ";"
 * (KeyUsage, Used, SerialNumber, Usage, CertType and CertDefn as "id,name"), for the values that are set.
 */
final class CertRecord {

    /**
     * Every field may be null: null means unset and is left out of the encoded string.
     */
    private Integer keyUsage;
    private Boolean used;
    private Integer serialNumber;
    private String usage;
    private EntrustCertInfoId certType;
    private EntrustCertInfoId certDefn;

    CertRecord() {
    }

    /**
     * Copies field by field; the two EntrustCertInfoId objects are shared with the source.
     */
    CertRecord(CertRecord source) {
        keyUsage = source.keyUsage;
        used = source.used;
        serialNumber = source.serialNumber;
        usage = source.usage;
        certType = source.certType;
        certDefn = source.certDefn;
    }

    /** Reads a record from its toEncodedString form. */
    CertRecord(String encoded) throws ParseException {
        StringTokenizer pairs = new StringTokenizer(encoded, ";");
        // offset is where the current pair starts in encoded, for the ParseException: in
        // "KeyUsage=1;Used=1" the second pair starts at 11.
        for (int offset = 0; pairs.hasMoreTokens();) {
            String pair = pairs.nextToken();
            int eq = pair.indexOf('=');
            // Without '=', value is the whole pair; the check below rejects it before use.
            String name = eq < 0 ? pair : pair.substring(0, eq), value = pair.substring(eq + 1);
            try {
                // A pair without '=' fails; names not listed below are ignored. Only "1" reads as
                // used; any other value gives false.
                if (eq < 0)
                    throw new ParseException("'" + pair + "' is not name=value", offset);
                else if (name.equals("KeyUsage"))
                    keyUsage = Integer.valueOf(value);
                else if (name.equals("Used"))
                    used = Boolean.valueOf(value.equals("1"));
                else if (name.equals("SerialNumber"))
                    serialNumber = Integer.valueOf(value);
                else if (name.equals("Usage"))
                    usage = value;
                else if (name.equals("CertType"))
                    certType = infoId(value);
                else if (name.equals("CertDefn"))
                    certDefn = infoId(value);
            } catch (RuntimeException e) {
                // Bad numbers, and ids without a comma, surface here as ParseException with the
                // pair's offset.
                throw new ParseException("'" + pair + "' is not a valid certificate record entry", offset);
            }
            offset += pair.length() + 1;
        }
    }

    private static EntrustCertInfoId infoId(String value) {
        // value is "id,name": "3,Foo" gives id 3 and name "Foo". Without a comma indexOf is -1 and
        // substring(0, -1) throws.
        return new EntrustCertInfoId(value.substring(value.indexOf(',') + 1), new BigInteger(value.substring(0, value.indexOf(','))));
    }

    String toEncodedString() {
        // Each set field ends with ';': keyUsage 1, used true, serial 2 give
        // "KeyUsage=1;Used=1;SerialNumber=2;"; the tokenizer skips the empty token after the last
        // ';'.
        StringBuffer s = new StringBuffer();
        if (keyUsage != null)
            s.append("KeyUsage=").append(keyUsage).append(';');
        if (used != null)
            s.append("Used=").append(used.booleanValue() ? 1 : 0).append(';');
        if (serialNumber != null)
            s.append("SerialNumber=").append(serialNumber).append(';');
        if (usage != null)
            s.append("Usage=").append(usage).append(';');
        if (certType != null)
            s.append("CertType=").append(certType.getId()).append(',').append(certType.getName()).append(';');
        if (certDefn != null)
            s.append("CertDefn=").append(certDefn.getId()).append(',').append(certDefn.getName()).append(';');
        return s.toString();
    }

    /** Whether the key decrypts: its usage is "Encryption" or its key usage allows encipherment or agreement. */
    boolean isEncryption() {
        // Mask 28 = keyEncipherment (4), dataEncipherment (8), keyAgreement (16): keyUsage 5 gives
        // 5 & 28 = 4, encryption; keyUsage 3 gives 0, signing unless usage is "Encryption".
        return "Encryption".equals(usage) || keyUsage != null && (keyUsage.intValue() & (4 | 8 | 16)) != 0;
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
        // A null used counts as not used.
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

    /*
     * The names CapiCredentialWriter reads the record by. Its "event reason" is the key usage: bits
     * 4|8 (keyEncipherment, dataEncipherment) make an exchange key, kept and marked archived when
     * removed; others a signature key.
     */
    Integer getEventReason() {
        return keyUsage;
    }

    /** Whether the key is history (a key update replaced it) and leaves the CryptoAPI stores. */
    boolean isRemoved() {
        return isUsed();
    }

    /** 1 for a history key, 0 for a latest one. */
    int getStatus() {
        return isUsed() ? 1 : 0;
    }

    String getCategory() {
        return usage;
    }

    /** The key's number in the user's key history. */
    Integer getIndex() {
        return serialNumber;
    }

    /** "Encryption" for a key that decrypts, else "Signing". */
    String getDescription() {
        return isEncryption() ? "Encryption" : "Signing";
    }

    Integer getSerialNumber() {
        return serialNumber;
    }

    void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }
}
