package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.Vector;

/**
 *   ASN.1 Archive structure holding a version and a sequence of ArchiveFile entries.
 *
 */
class Archive implements ASN1Type {

    /**
     *  Returns the list of all files encapsulated by this Archive.
     *
     * @return An array of all the files.
     */
    ArchiveFile[] getFiles() {

        // The array is new, so changing it does not alter the list. The ArchiveFile objects
        // themselves are shared.
        ArchiveFile[] result = new ArchiveFile[ files.size() ];
        for (int i=0; i < files.size(); i++) {
            result[i] = (ArchiveFile) files.elementAt(i);
        }
        return result;
    }

    void addFile(ArchiveFile addedFile) {
        // Nulls and duplicates are accepted. The order of addition is the order of encoding.
        files.add(addedFile);
    }

    int getVersion() {
        // return ASN1 object's INTEGER's value.
        return ((BigInteger) this.version.getValue()).intValue();
    }

    /**
     *  Obtains the ASN.1 encoding of this when attached with a
     *  parent encoded structure.
     *
     * @return An ASN.1 encoding of this.
     */
    public ASN1Object toASN1Object() throws CodingException
    {
        // SEQUENCE Archive ::= {
        //    version      INTEGER,
        //    files        SEQUENCE of ArchiveFile
        //}

        ConstructedType archiveASN = new SEQUENCE();

        archiveASN.addComponent(version);

        // add a sequence of files
        ConstructedType fileSeq = new SEQUENCE();

        // Files are encoded in list order, and decode rebuilds them in the same order.
        for (int i=0; i < files.size(); i++) {
            fileSeq.addComponent( ((ArchiveFile) files.elementAt(i)).toASN1Object() );
        }
        archiveASN.addComponent(fileSeq);
        return archiveASN;
    }

    /**
     *  This is intended only for internal use by other classes to
     *  decode a part that contains this one.
     */
    public void decode(ASN1Object encoded) throws CodingException
    {
        try {
            SEQUENCE archiveASN = (SEQUENCE) encoded;
            // Exactly two components, the version and the file sequence, are required.
            if (archiveASN.countComponents() != 2) {
                throw new CodingException(
                    "Bad ASN.1 encoding for Archive: too many components in the SEQUENCE" );
            }
            version = (INTEGER) archiveASN.getComponentAt(0);
            // get the sequence of files
            SEQUENCE fileSeq = (SEQUENCE) archiveASN.getComponentAt(1);
            // The list is replaced, so files added before decode are dropped.
            files = new Vector();

            for (int i=0; i < fileSeq.countComponents(); i++) {
                // Every entry must itself be a SEQUENCE. Otherwise the cast fails and is reported
                // below as a CodingException.
                SEQUENCE fileSeqItem = (SEQUENCE) fileSeq.getComponentAt(i);
                ArchiveFile file = new ArchiveFile();
                file.decode( fileSeqItem );
                files.add( file );
            }
        }
        catch (ClassCastException cce) {
            // Decoding is not atomic. The version and list may already be replaced when a later
            // component fails.
            throw new CodingException(
                    "Bad ASN.1 encoding for Archive: " + cce.toString() );
        }
    }

    // PRIVATE MEMBERS

    private INTEGER  version;
    private Vector   files;

    // PACKAGE CONSTRUCTOR

    Archive() {

        // A new Archive is empty, with version 0.
        this.version = new INTEGER(0);
        this.files = new Vector();
    }
}
