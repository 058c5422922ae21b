package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;

import java.io.File;

/**
 *   ASN.1 FileDirInfo structure holding the name, timestamps and flags of a file.
 *
 */
class FileDirInfo implements ASN1Type {

    // PRIVATE MEMBERS

    private FileName fileRef;
    private FileTimestamps timestamp;
    private BIT_STRING flags;
    private FileMacInfo extras;

    // PACKAGE BODY

    /**
     * Constants for File Flags
     */
    static final int FLAG_BIT_8 = 8;
    static final int FLAG_BIT_7 = 7;
    static final int FLAG_BIT_6 = 6;
    static final int FLAG_BIT_5 = 5;
    static final int FLAG_BIT_4 = 4;
    static final int FLAG_BIT_3 = 3;
    static final int FLAG_BIT_2 = 2;
    static final int FLAG_BIT_1 = 1;
    static final int FLAG_BIT_0 = 0;

    /**
     * File.lastModified() returns 0 when the file does not exist or cannot be read, and that 0 is
     * stored as the timestamp.
     */
    void setFile(File fileRef) {
        this.fileRef.setFile(fileRef);
        this.timestamp.setLastModified( fileRef.lastModified() );
    }

    /**
     *  Obtains the ASN.1 encoding of this when attached with a
     *  parent encoded structure.
     *
     * @return An ASN.1 encoding of this.
     */
    public ASN1Object toASN1Object() throws CodingException
    {
        // SEQUENCE FileDirInfo ::= {
        //    fileRef      FileName,
        //    timestamp    FileTimestamps,
        //    flags        BIT STRING,
        //    extras       FileMacInfo OPTIONAL
        //}

        ConstructedType fileDirASN = new SEQUENCE();

        // The order must match decode: fileRef at 0, timestamp at 1, flags at 2.
        fileDirASN.addComponent(fileRef.toASN1Object());
        fileDirASN.addComponent(timestamp.toASN1Object());
        fileDirASN.addComponent(flags);

        // the optional extras field is not encoded

        return fileDirASN;
    }

    /**
     *  This is intended only for internal use by other classes to
     *  decode a part that contains this one.
     */
    public void decode(ASN1Object encoded) throws CodingException
    {
        try {
            SEQUENCE fileDirInfoASN = (SEQUENCE) encoded;
            // Three or four components are accepted. The fourth is the optional extras.
            if ((fileDirInfoASN.countComponents() < 3) ||
                    (fileDirInfoASN.countComponents() > 4) ) {
                throw new CodingException(
                    "Bad ASN.1 encoding for FileDirInfo: wrong number " +
                                    "of components in the SEQUENCE" );
            }
            // fileRef and timestamp are decoded into their existing objects, while flags is
            // replaced by the decoded BIT STRING.
            fileRef.decode( fileDirInfoASN.getComponentAt(0) );
            timestamp.decode( fileDirInfoASN.getComponentAt(1) );
            flags = (BIT_STRING) fileDirInfoASN.getComponentAt(2);
            // With only three components, extras keeps whatever it held before, which is null for
            // a new instance.
            if (fileDirInfoASN.countComponents() == 4) {
                extras = new FileMacInfo();
                extras.decode( fileDirInfoASN.getComponentAt(3) );
            }
        }
        catch (ClassCastException cce) {
            throw new CodingException(
                    "Bad ASN.1 encoding for FileDirInfo: " + cce.toString() );
            }
    }

    // PACKAGE CONSTRUCTOR

    FileDirInfo() {

        this.fileRef = new FileName();
        this.timestamp = new FileTimestamps();
        // Default nine-bit flag pattern, used until decode replaces it.
        this.flags = new BIT_STRING( new boolean[] {true, true, false,
                                                    true, false, false,
                                                    true, false, false} );
        this.extras = null;
    }
}
