/*
 * Holds the ASN.1 request that registers a roaming user or updates the user's files, and converts
 * between a decoded SEQUENCE and its four fields. The ASN1Object constructor fills the fields from
 * a parsed SEQUENCE. The no-argument constructor, used with the setters, builds a request for
 * toASN1Object. That method writes the two required parts first and then only those tagged
 * optional parts that are set.
 */
package com.solrator.toolkit.roaming;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * A request that registers a roaming user or updates the user's files:
 * <pre>
 * CombinedUpdateRegReq ::= SEQUENCE {
 *     fileEncKeyType  AlgorithmIdentifier,      -- the cipher of the user's profile key
 *     files           EntrustFiles,
 *     sharedSecret    [0] EXPLICIT OCTET STRING OPTIONAL,
 *     userId          [1] EXPLICIT BMPString OPTIONAL }
 * </pre>
 */
public class CombinedUpdateRegReq {

    private AlgorithmID fileEncKeyType;
    /**
     * Starts as an empty EntrustFiles, so a request built without setFiles encodes an empty
     * SEQUENCE OF, and decoding adds to this list.
     */
    private EntrustFiles files = new EntrustFiles();
    private OCTET_STRING sharedSecret;
    private BMPString userId;

    public CombinedUpdateRegReq() {
    }

    public CombinedUpdateRegReq(ASN1Object obj) throws CodingException {
        try {
            // Decoding is positional: component 0 must be the algorithm and component 1 the files.
            // A component of the wrong class throws ClassCastException, which is rethrown below as
            // CodingException.
            fileEncKeyType = new AlgorithmID(obj.getComponentAt(0));
            files.decode(obj.getComponentAt(1));
            for (int i = 2; i < obj.countComponents(); i++) {
                // Each component after the first two must be a context-specific tagged value. Tag
                // 0 is read as the shared secret and any other tag as the user id, so a repeated
                // tag keeps the last value.
                CON_SPEC tagged = (CON_SPEC) obj.getComponentAt(i);
                if (tagged.getAsnType().getTag() == 0)
                    sharedSecret = (OCTET_STRING) tagged.getValue();
                else
                    userId = (BMPString) tagged.getValue();
            }
        } catch (ClassCastException e) {
            throw new CodingException("Not a CombinedUpdateRegReq", e);
        }
    }

    public void setFileEncKeyType(AlgorithmID fileEncKeyType) {
        this.fileEncKeyType = fileEncKeyType;
    }

    public void setFiles(EntrustFiles files) {
        this.files = files;
    }

    public void setSharedSecret(OCTET_STRING sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public void setUserId(BMPString userId) {
        this.userId = userId;
    }

    public AlgorithmID getFileEncKeyType() {
        return fileEncKeyType;
    }

    public EntrustFiles getFiles() {
        return files;
    }

    /** @return the shared secret, null if absent */
    public byte[] getSharedSecret() {
        return sharedSecret == null ? null : (byte[]) sharedSecret.getValue();
    }

    /** @return the user id, null if absent */
    public String getUserId() {
        return userId == null ? null : (String) userId.getValue();
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        // fileEncKeyType has no default, so it must be set or decoded before encoding.
        seq.addComponent(fileEncKeyType.toASN1Object());
        seq.addComponent(files.toASN1Object());
        if (sharedSecret != null)
            seq.addComponent(new CON_SPEC(0, sharedSecret));
        if (userId != null)
            seq.addComponent(new CON_SPEC(1, userId));
        return seq;
    }
}
