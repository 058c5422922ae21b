package com.solrator.toolkit.roaming;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

/**
 * The Roaming Server's answer to a login (message type 4):
 * <pre>
 * RoamingResponse ::= SEQUENCE {
 *     result        RoamResult,
 *     responseData  OCTET STRING OPTIONAL,    -- the wrapped profile key (present on success)
 *     files         EntrustFiles OPTIONAL,    -- the requested files, encrypted under the profile key
 *     confirmation  [0] EXPLICIT OCTET STRING OPTIONAL }
 * </pre>
 */
public class RoamingResponseDecoder {

    private RoamResult result;
    private OCTET_STRING responseData;
    private ASN1Object files;
    private OCTET_STRING confirmation;

    public RoamingResponseDecoder(byte[] encoded) throws CodingException {
        ASN1Object seq = DerCoder.decode(encoded);
        if (!(seq instanceof SEQUENCE))
            throw new CodingException("The roaming response is not a SEQUENCE");
        result = new RoamResult(seq.getComponentAt(0));
        // Optional parts are recognised by type, not by position. An OCTET STRING is the response
        // data, a SEQUENCE the files, and [0] holding an OCTET STRING the confirmation. A repeated
        // kind keeps the last one, and anything else is rejected.
        for (int i = 1; i < seq.countComponents(); i++) {
            ASN1Object c = seq.getComponentAt(i);
            if (c instanceof OCTET_STRING)
                responseData = (OCTET_STRING) c;
            else if (c instanceof SEQUENCE)
                files = c;
            else if (c instanceof CON_SPEC && ((CON_SPEC) c).getValue() instanceof OCTET_STRING)
                confirmation = (OCTET_STRING) ((CON_SPEC) c).getValue();
            else
                throw new CodingException("Unexpected " + c.getAsnType() + " in the roaming response");
        }
    }

    /** Encodes a response; the parts after the result may be null. */
    public static byte[] encode(RoamResult result, byte[] responseData, EntrustFiles files, byte[] confirmation) {
        // Writes the parts in the order of the definition. Because decoding goes by type, leaving
        // any of them out keeps the rest decodable.
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(result.toASN1Object());
        if (responseData != null)
            seq.addComponent(new OCTET_STRING(responseData));
        if (files != null)
            seq.addComponent(files.toASN1Object());
        if (confirmation != null)
            seq.addComponent(new CON_SPEC(0, new OCTET_STRING(confirmation)));
        return DerCoder.encode(seq);
    }

    public RoamResult getResult() {
        return result;
    }

    /** @return the response data, null if absent */
    public OCTET_STRING getResponseData() {
        return responseData;
    }

    /** @return the EntrustFiles SEQUENCE, null if absent */
    public ASN1Object getFiles() {
        return files;
    }

    /** @return the confirmation value, null if absent */
    public OCTET_STRING getConfirmation() {
        return confirmation;
    }
}
