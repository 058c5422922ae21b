package com.solrator.toolkit.roaming;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

/**
 * How a login request names the user:
 * <code>ChoiceOfUserInfo ::= CHOICE { fileEncInfo OCTET STRING, userId BMPString }</code>; the
 * fileEncInfo is the entrustRoamFileEncInfo value of the user's directory entry.
 */
public class ChoiceOfUserInfo {

    private ASN1Object choice;

    /**
     * Keeps the object as given and rejects any other ASN.1 type, so after a successful decode
     * exactly one getter returns non-null.
     */
    public void decode(ASN1Object obj) throws CodingException {
        if (!(obj instanceof OCTET_STRING) && !(obj instanceof BMPString))
            throw new CodingException("ChoiceOfUserInfo must be an OCTET STRING or a BMPString, not " + obj.getAsnType());
        choice = obj;
    }

    /** @return the fileEncInfo, null if the user is named by id */
    public byte[] getFileEncInfo() {
        return choice instanceof OCTET_STRING ? (byte[]) choice.getValue() : null;
    }

    /** @return the user id, null if the user is named by fileEncInfo */
    public String getUserId() {
        return choice instanceof BMPString ? (String) choice.getValue() : null;
    }

    /**
     * Null before decode; afterwards, the same object decode accepted.
     */
    public ASN1Object toASN1Object() {
        return choice;
    }
}
