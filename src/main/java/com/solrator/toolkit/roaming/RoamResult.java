/*
 * Holds the four-field outcome of a roaming request and converts it to and from its DER SEQUENCE.
 * It can be built from the field values, from a decoded ASN1Object, or directly from a DER stream.
 * In the stream case, read decodes the stream first and hands the result to the ASN1Object
 * constructor. toASN1Object writes the fields back in the same order.
 */
package com.solrator.toolkit.roaming;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The outcome of a roaming request:
 * <code>RoamResult ::= SEQUENCE { resultCode INTEGER, errorCode UTF8String, resultMessage UTF8String,
 * resultString UTF8String }</code>. Result code 0 is success, 6 a login refused after too many failures.
 */
public class RoamResult {

    /**
     * Named result codes to compare with getResultCode; other values pass through unchanged.
     */
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    public static final int LOCKED = 6;

    private int resultCode;
    private String errorCode;
    private String resultMessage;
    private String resultString;

    public RoamResult(int resultCode, String errorCode, String resultMessage, String resultString) {
        this.resultCode = resultCode;
        this.errorCode = errorCode;
        this.resultMessage = resultMessage;
        this.resultString = resultString;
    }

    public RoamResult(DerInputStream in) throws CodingException {
        // Decoding sits in a static helper because nothing may run before a this(...) call; read's
        // result then selects the ASN1Object constructor.
        this(read(in));
    }

    public RoamResult(ASN1Object obj) throws CodingException {
        try {
            // Fields are read by position. A component of another ASN.1 type raises
            // ClassCastException, which is reported as CodingException. The INTEGER is narrowed by
            // intValue, so a code of 4294967302 (2^32+6) would read as 6, LOCKED.
            resultCode = ((BigInteger) ((INTEGER) obj.getComponentAt(0)).getValue()).intValue();
            errorCode = (String) ((UTF8String) obj.getComponentAt(1)).getValue();
            resultMessage = (String) ((UTF8String) obj.getComponentAt(2)).getValue();
            resultString = (String) ((UTF8String) obj.getComponentAt(3)).getValue();
        } catch (ClassCastException e) {
            throw new CodingException("Not a RoamResult", e);
        }
    }

    private static ASN1Object read(DerInputStream in) throws CodingException {
        try {
            return DerCoder.decode(in);
        } catch (IOException e) {
            // Wraps stream failures so that this constructor reports every decoding problem only
            // as CodingException.
            throw new CodingException("Cannot read the RoamResult: " + e.getMessage(), e);
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getResultString() {
        return resultString;
    }

    public ASN1Object toASN1Object() {
        // Mirrors the decoding order, so a result written here is read back field for field by the
        // ASN1Object constructor.
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(resultCode));
        seq.addComponent(new UTF8String(errorCode));
        seq.addComponent(new UTF8String(resultMessage));
        seq.addComponent(new UTF8String(resultString));
        return seq;
    }
}
