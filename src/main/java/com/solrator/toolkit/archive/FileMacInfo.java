/*
 * Holds an archive's MAC record and maps it to and from an ASN.1 SEQUENCE of version, salt, MAC
 * and flag, in that order. toASN1Object writes the four fields, and decode replaces them from a
 * parsed SEQUENCE.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

/**
 * ASN.1 encoding for the MAC information stored in a PEM file archive
 */
class FileMacInfo implements ASN1Type {
    private INTEGER version = new INTEGER(0); // FIXME: protect this
    private OCTET_STRING salt;
    private OCTET_STRING mac;
    private BOOLEAN flag;

    public ASN1Object toASN1Object() throws CodingException {
	ConstructedType value = new SEQUENCE();

	value.addComponent(version);
	value.addComponent(salt);
	value.addComponent(mac);
	value.addComponent(flag);

	return value;
    }

    public void decode(ASN1Object asn1) throws CodingException {
	try {
	    // A non-SEQUENCE input or a component of the wrong type raises ClassCastException, which
	    // the catch below turns into a CodingException.
	    ConstructedType value = (SEQUENCE) asn1;
	    if (value.countComponents() != 4)
		throw new CodingException("Bad ASN.1 encoding for FileMacInfo: wrong number of components in the SEQUENCE");
	    version = (INTEGER) value.getComponentAt(0);
	    salt = (OCTET_STRING) value.getComponentAt(1);
	    mac = (OCTET_STRING) value.getComponentAt(2);
	    flag = (BOOLEAN) value.getComponentAt(3);
	} catch (java.lang.ClassCastException ex) {
	  throw new CodingException("Bad ASN.1 encoding for FileMacInfo: " + ex.toString());
	}
    }

    /**
     * Starts with an empty salt, an empty MAC and a false flag, so encoding works before any
     * decode.
     */
    FileMacInfo() {
	salt = new OCTET_STRING();
	mac = new OCTET_STRING();
	flag = new BOOLEAN(false);
    }
}
