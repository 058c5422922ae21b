/*
 * Encodes an archived file's name as an ASN.1 SEQUENCE of a name-type enumeration, an ASCII form
 * and a raw byte form. decode reads that SEQUENCE back into the three fields.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ENUMERATED;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.File;

/**
 * Vendor-specific ASN.1 encoding of an archived file name
 */
class FileName implements ASN1Type {
    private OCTET_STRING asciiName;
    private OCTET_STRING nameBytes;
    private ENUMERATED nameType = new ENUMERATED(2); // FIXME: need constants here.

    /**
     * Keeps only the final path element. The ASCII copy comes from Util.toASCIIBytes and the
     * second copy from String.getBytes, which uses the platform default charset, so the two can
     * differ for non-ASCII names.
     */
    public void setFile(File file) {
	String str = file.getName();
	asciiName.setValue(Util.toASCIIBytes(str));
	nameBytes.setValue(str.getBytes());
    }


    public ASN1Object toASN1Object() throws CodingException {
	ConstructedType value = new SEQUENCE();
	value.addComponent(nameType);
	value.addComponent(asciiName);
	value.addComponent(nameBytes);
	return value;
    }

    public void decode(ASN1Object asn1) throws CodingException {
	try {
	    ConstructedType value = (SEQUENCE) asn1;
	    // Exactly three components are accepted, in the same order that toASN1Object writes them.
	    if (value.countComponents() != 3)
		throw new CodingException("Bad ASN.1 encoding for FileName: too many components in the SEQUENCE");
	    nameType = (ENUMERATED) value.getComponentAt(0);
	    asciiName = (OCTET_STRING) value.getComponentAt(1);
	    nameBytes = (OCTET_STRING) value.getComponentAt(2);
	} catch (java.lang.ClassCastException ex) {
	  throw new CodingException("Bad ASN.1 encoding for Archive: " + ex.toString());
	}
    }

    FileName() {
	asciiName = new OCTET_STRING();
	nameBytes = new OCTET_STRING();
    }
}
