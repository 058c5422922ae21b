/*
 * Maps an archived file's times to an ASN.1 SEQUENCE whose first element is the last-modified
 * time, followed by an optional [0] backup time and an optional [1] change time. toASN1Object
 * writes only the times that are set, and decode reads them back, telling the optional ones apart
 * by their context tag.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

/**
 * Vendor-specific encoding of archived file timestamps.
 */
class FileTimestamps implements ASN1Type {
    private ChoiceOfTime changeTime;
    private ChoiceOfTime backupTime;
    private ChoiceOfTime lastModified;

    /**
     * lastModified stays null until setLastModified, decode or toASN1Object sets it, so calling
     * this first throws NullPointerException.
     */
    public Date getLastModified() {
	return lastModified.getDate();
    }

    public void setLastModified(long time) {
	lastModified = new ChoiceOfTime(new Date(time));
    }


    public ASN1Object toASN1Object() throws CodingException {
	ConstructedType value = new SEQUENCE();
	// A missing modification time is filled with the current time, and that time stays in the
	// field for later calls.
	if (lastModified == null)
	    lastModified = new ChoiceOfTime(new Date());
	value.addComponent(lastModified.toASN1Object());
	
	if (backupTime != null) 
	    value.addComponent(new CON_SPEC(0, backupTime.toASN1Object(), true));

	if (changeTime != null)  
	    value.addComponent(new CON_SPEC(1, changeTime.toASN1Object(), true));

	return value;
    }

    public void decode(ASN1Object asn1) throws CodingException {
	try {
	    ConstructedType value = (SEQUENCE) asn1;
	    if ((value.countComponents() > 3) || (value.countComponents() == 0))
		throw new CodingException("Bad ASN.1 encoding for FileTimestamps: wrong numer of components in the SEQUENCE");

	    lastModified = new ChoiceOfTime((UTCTime) value.getComponentAt(0));

	    // A tag that repeats overwrites the earlier value, and a tag absent from the input leaves
	    // its field as it was before decode.
	    for (int i=1; i < value.countComponents(); i++) {
		CON_SPEC part = (CON_SPEC) value.getComponentAt(i);
		if (0 == part.getAsnType().getTag()) {
		  // Implicit tagging replaces the UTCTime type with the context tag, so the inner type
		  // must be forced back before the value can be cast.
		  part.forceImplicitlyTagged(ASN.UTCTime);
		  backupTime = new ChoiceOfTime((UTCTime) part.getValue());
		} else if (1 == part.getAsnType().getTag()) {
		    part.forceImplicitlyTagged(ASN.UTCTime);
		    changeTime = new ChoiceOfTime((UTCTime) part.getValue());
		} else {
		    throw new CodingException("Bad ASN.1 encoding for FileTimestamps: badly tagged component");
		}
	    }
	} catch (java.lang.ClassCastException ex) {
	  throw new CodingException("Bad ASN.1 encoding for Archive: " + ex.toString());
	}
    }
}
