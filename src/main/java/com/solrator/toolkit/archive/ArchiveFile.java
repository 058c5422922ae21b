package com.solrator.toolkit.archive;

import com.solrator.toolkit.exceptions.ArchiveException;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 *   ASN.1 ArchiveFile structure holding the path, name, key index and crypto op of a file.
 *
 */
class ArchiveFile implements ASN1Type {

    // PRIVATE MEMBERS

    private GraphicString path;
    private GraphicString name;
    /**
     * The key index is held as an int and wrapped in an INTEGER only when encoding.
     */
    private int keyIndex;
    private BIT_STRING cryptoOpBits;

    // PACKAGE BODY

    /**
     *  Constants for crypto ops.
     */
    static final int CRYPTO_OP_FIRST = 0; 
    static final int CRYPTO_OP_SECOND = 1;
    static final int CRYPTO_OP_BOTH = 2;

    /** Set bit value to specify the first, the second, or both operations */
    void setCryptoOp(int cryptoOp) throws ArchiveException {

        // The op is a two-bit BIT STRING. The first bit selects the first op, the second bit the
        // second op, and both set means both.
        if (cryptoOp == CRYPTO_OP_FIRST)
            cryptoOpBits = new BIT_STRING( new boolean[]{true, false} );
        else if (cryptoOp == CRYPTO_OP_SECOND)
            cryptoOpBits = new BIT_STRING( new boolean[]{false, true} );
        else if (cryptoOp == CRYPTO_OP_BOTH)
            cryptoOpBits = new BIT_STRING( new boolean[]{true, true} );
        else
            throw new ArchiveException("Bad crypto op");
    }

    void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    void setName(String name) {
        // setName changes the GraphicString in place, which after decode is the decoded object.
        this.name.setValue(name);
    }

    void setPath(String path) {
        this.path.setValue(path);
    }

    /** Returns the crypto op given by the bit value */
    int getCryptoOp() throws ArchiveException {

        // Packed, the first bit is 0x80 and the second 0x40, so FIRST is 0x80, SECOND is 0x40 and
        // BOTH is 0xC0. The default {false,false} packs to 0x00 and throws until setCryptoOp is
        // called.
        byte[] b = (byte[]) cryptoOpBits.getValue();
        if ( ((byte)0x80) == b[0] ) {
            return CRYPTO_OP_FIRST;
        }
        else if ( ((byte)0x40) == b[0] ) {
            return CRYPTO_OP_SECOND;
        }
        else if ( ((byte)0xC0) == b[0] ) {
            return CRYPTO_OP_BOTH;
        }
        else {
            throw new ArchiveException("Bad file crypto op");
        }
    }

    int getKeyIndex() {
        return this.keyIndex;
    }

    String getName() {
        return (String) this.name.getValue();
    }

    String getPath() {
        return (String) this.path.getValue();
    }

    /**
     *  Obtains the ASN.1 encoding of this when attached with a
     *  parent encoded structure.
     *
     * @return An ASN.1 encoding of this.
     */
    public ASN1Object toASN1Object() throws CodingException
    {
        // SEQUENCE ArchiveFile ::= {
        //    path         GraphicString,
        //    name         GraphicString,
        //    keyIndex     INTEGER,
        //    cryptoOp     BIT STRING
        //}

        ConstructedType archiveFileASN = new SEQUENCE();

        archiveFileASN.addComponent(path);
        archiveFileASN.addComponent(name);
        // A fresh INTEGER is built from keyIndex on each encoding.
        archiveFileASN.addComponent( new INTEGER(keyIndex) );
        archiveFileASN.addComponent(cryptoOpBits);

        return archiveFileASN;
    }

    /**
     *  This is intended only for internal use by other classes to
     *  decode a part that contains this one.
     */
    public void decode(ASN1Object encoded) throws CodingException
    {
        try {
            SEQUENCE archiveFileASN = (SEQUENCE) encoded;
            // Exactly four components are required.
            if (archiveFileASN.countComponents() != 4) {
                throw new CodingException(
                    "Bad ASN.1 encoding for ArchiveFile: too many components in the SEQUENCE" );
            }
            this.path = (GraphicString) archiveFileASN.getComponentAt(0);
            this.name = (GraphicString) archiveFileASN.getComponentAt(1);
            // The fields are read out of index order. If component 2 is not an INTEGER, path, name
            // and op have already been replaced.
            this.cryptoOpBits = (BIT_STRING) archiveFileASN.getComponentAt(3);
            // intValue keeps only the low 32 bits of a larger key index.
            this.keyIndex = ((BigInteger) ((INTEGER) archiveFileASN.
                                               getComponentAt(2)).getValue() ).intValue();
        }
        catch (ClassCastException cce) {
            throw new CodingException(
                    "Bad ASN.1 encoding for ArchiveFile: " + cce.toString() );
        }
    }

    // PACKAGE CONSTRUCTOR

    ArchiveFile() {
        this.path = new GraphicString();
        this.name = new GraphicString();
        this.keyIndex = 0;
        // Both bits are false here, a value getCryptoOp rejects until setCryptoOp is called.
        this.cryptoOpBits = new BIT_STRING( new boolean[]{false, false} );
    }
}
