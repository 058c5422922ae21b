/*
 * Represents one roaming file entry and converts it to and from its three-part SEQUENCE. The
 * file's bytes are kept as this object's own OCTET STRING value, while the type and the operation
 * are separate fields. toASN1Object reassembles the SEQUENCE from the three.
 */
package com.solrator.toolkit.roaming;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * One roaming file: its type, the operation and its content. The content is this OCTET_STRING's value.
 * <pre>
 * EntrustFileDesc ::= SEQUENCE { fileType OBJECT IDENTIFIER, operation ENUMERATED, content OCTET STRING }
 * </pre>
 */
public class EntrustFileDesc extends OCTET_STRING {

    private ObjectID fileType;
    private int fileOperation;

    public EntrustFileDesc() {
    }

    public EntrustFileDesc(ObjectID fileType, int fileOperation, OCTET_STRING content) throws CodingException {
        // Both are required because EntrustFiles compares entries by getFileType and toASN1Object
        // reads the content back.
        if (fileType == null || content == null)
            throw new CodingException("A roaming file needs a type and a content");
        this.fileType = fileType;
        this.fileOperation = fileOperation;
        setContent(content);
    }

    /** Decodes an EntrustFileDesc SEQUENCE. */
    public EntrustFileDesc(ASN1Object obj) throws CodingException {
        // Decoding is positional, and a component of the wrong class throws ClassCastException
        // rather than CodingException. The ENUMERATED is narrowed with intValue, which keeps only
        // the low 32 bits.
        this((ObjectID) obj.getComponentAt(0), ((BigInteger) obj.getComponentAt(1).getValue()).intValue(),
                (OCTET_STRING) obj.getComponentAt(2));
    }

    public void setFileType(ObjectID fileType) {
        this.fileType = fileType;
    }

    public void setFileOperation(int fileOperation) {
        this.fileOperation = fileOperation;
    }

    public void setContent(OCTET_STRING content) {
        // Only the given string's value is kept, stored as this object's value; toASN1Object later
        // reads it back with getValue.
        setValue(content.getValue());
    }

    public ObjectID getFileType() {
        return fileType;
    }

    /**
     * Encodes the SEQUENCE form, not this object's own OCTET STRING form. The default constructor
     * leaves fileType null, so it must be set first.
     */
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(fileType);
        seq.addComponent(new ENUMERATED(fileOperation));
        seq.addComponent(new OCTET_STRING((byte[]) getValue()));
        return seq;
    }
}
