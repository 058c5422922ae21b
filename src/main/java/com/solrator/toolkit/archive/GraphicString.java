/*
 * Holds a text value as an ASN.1 GraphicString, writing it as UTF-8 bytes on encoding and reading
 * those bytes back into the string on decoding.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.io.UnsupportedEncodingException;

/**
 *   ASN.1 GraphicString (universal tag 25) holding the path and name of an archived file.
 *
 */
public class GraphicString extends ASN1Object {

    private String value = "";

    public GraphicString() {
        // The type set here gives the tag the encoder writes for this object.
        asnType = ASN.GraphicString;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        // Any value other than a String throws ClassCastException.
        this.value = (String) value;
    }

    protected byte[] encodeValue() {
        try { return value.getBytes("UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new IllegalStateException(e.toString()); }
    }

    protected void decodeValue(byte[] content) throws CodingException {
        try { value = new String(content, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new CodingException(e.toString()); }
    }
}
