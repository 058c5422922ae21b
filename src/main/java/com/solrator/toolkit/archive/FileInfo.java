/*
 * Holds one archive entry's metadata as an ASN.1 SEQUENCE: a version, a nested FileDirInfo, type
 * and index integers, a one-bit encoding flag and optional X.509 extensions. toASN1Object emits
 * the components in that order and appends extensions only when present. decode reverses it,
 * accepting five or six components and decoding dirInfo into the existing nested object. setFile
 * forwards to dirInfo, so file details live in the nested structure. getEncoding recovers the mode
 * by inspecting the first byte of the BIT STRING value.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.exceptions.ArchiveException;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.io.File;
import java.math.BigInteger;

/**
 *   ASN.1 FileInfo structure describing one file of an archive.
 *
 */
class FileInfo implements ASN1Type {

    // PRIVATE MEMBERS

    private INTEGER version;
    private FileDirInfo dirInfo;
    private INTEGER fileType;
    private INTEGER fileIndex;
    private BIT_STRING encoding;
    /**
     * A null value means there are no extensions, and toASN1Object then emits five components
     * instead of six.
     */
    private X509Extensions extensions;

    // PACKAGE BODY

    /**
     *  Constants for Base64 encoding or not.
     */
    static final public int RAW_ENCODED = 0; 
    /**
     * setEncoding stores RAW_ENCODED as a single false bit and BASE64_ENCODED as a single true
     * bit.
     */
    static final public int BASE64_ENCODED = 1;

    void setFile(File fileRef) {
        dirInfo.setFile(fileRef);
    }

    /** Set bit value to specify Base64 encoding */
    void setEncoding(int mode) throws ArchiveException
    {
        // Any value other than the two constants throws ArchiveException and leaves the previous
        // encoding unchanged.
        if (mode == RAW_ENCODED)
            encoding = new BIT_STRING( new boolean[]{false} );
        else if (mode == BASE64_ENCODED)
            encoding = new BIT_STRING( new boolean[]{true} );
        else
            throw new ArchiveException("Bad file encoding op");
    }

    /**
     * Replaces the nested object, so later setFile and decode calls act on this new instance.
     */
    void setDirInfo(FileDirInfo dirInfo) {
        this.dirInfo = dirInfo;
    }

    /** Returns the encoding mode given by the bit value */
    int getEncoding() throws ArchiveException
    {
        // The bits come back packed into bytes, first bit highest, so a single true bit reads as
        // 0x80 in the first byte.
        byte[] encodingBitString = (byte[]) encoding.getValue();

        // A zero-length value has no first byte to test and is treated as raw.
        if (encodingBitString.length == 0)
            return RAW_ENCODED;
        else if (byteFirstTwoBitsSet(encodingBitString[0]) == true) {
            return BASE64_ENCODED;
        }
        else if (byteFirstTwoBitsUnset(encodingBitString[0]) == true) {
            return RAW_ENCODED;
        }
        else {
            throw new ArchiveException("Bad file encoding op");
        }
    }

    /**
     * Matches only the exact bytes 0x80 (10000000) and 0xC0 (11000000), so every bit after the
     * second must be clear.
     */
    private boolean byteFirstTwoBitsSet(byte b) {
        return ( (((byte)0x80) == b) ||
                 (((byte)0xC0) == b) ) ? true : false;
    }
    
    /**
     * Matches only 0x00 and 0x40, so the first bit is clear and at most the second bit is set.
     */
    private boolean byteFirstTwoBitsUnset(byte b) {
        return ( (((byte)0x00) == b) ||
                 (((byte)0x40) == b) ) ? true : false;
    }

    X509Extensions getExtensions() {
        return this.extensions;
    }

    int getVersion() {
        return ( (BigInteger) this.version.getValue() ).intValue();
    }

    FileDirInfo getDirInfo() {
        return this.dirInfo;
    }

    /**
     *  Obtains the ASN.1 encoding of this when attached with a
     *  parent encoded structure.
     *
     * @return An ASN.1 encoding of this.
     */
    public ASN1Object toASN1Object() throws CodingException
    {
        // SEQUENCE FileInfo ::= {
        //    version       INTEGER,
        //    dirInfo       FileDirInfo,
        //    type          INTEGER,
        //    index         INTEGER,
        //    encoding      BIT STRING
        //    extensions    X509Extensions OPTIONAL
        //}

        ConstructedType fileInfoASN = new SEQUENCE();

        fileInfoASN.addComponent(version);
        fileInfoASN.addComponent(dirInfo.toASN1Object());
        fileInfoASN.addComponent(fileType);
        fileInfoASN.addComponent(fileIndex);
        fileInfoASN.addComponent(encoding);
        if (extensions != null) {
            try {
                // X509ExtensionException is wrapped because toASN1Object may only throw
                // CodingException.
                fileInfoASN.addComponent(extensions.toASN1Object());
            }
            catch (X509ExtensionException extEx) {
                throw new CodingException(
                "Could not encode optional extensions: " + extEx.toString() );
            }
        }
        return fileInfoASN;
    }

    /**
     *  This is intended only for internal use by other classes to
     *  decode a part that contains this one.
     */
    public void decode(ASN1Object encoded) throws CodingException
    {
        try {
            SEQUENCE fileInfoASN = (SEQUENCE) encoded;
            // Five components means the extensions are absent; six means they are present.
            if ((fileInfoASN.countComponents() != 5) && (fileInfoASN.countComponents() != 6) ) {
                throw new CodingException(
                    "Bad ASN.1 encoding for FileInfo: wrong number of components in the SEQUENCE" );
            }
            this.version = (INTEGER) fileInfoASN.getComponentAt(0);
            // Decodes in place into the current FileDirInfo. The cast turns a wrongly typed
            // component into a ClassCastException, which the outer catch reports.
            this.dirInfo.decode( (SEQUENCE) fileInfoASN.getComponentAt(1) );
            this.fileType = (INTEGER) fileInfoASN.getComponentAt(2);
            this.fileIndex = (INTEGER) fileInfoASN.getComponentAt(3);
            this.encoding = (BIT_STRING) fileInfoASN.getComponentAt(4);
            try {
                if (fileInfoASN.countComponents() == 6) {
                    extensions = new X509Extensions(fileInfoASN.getComponentAt(5));
                    // Any critical extension rejects the entry, although the extensions field
                    // already holds the decoded object when the exception is thrown.
                    if (extensions.getCriticalExtensionOIDs().size() != 0) {
                        throw new CodingException(
                        "Cannot decode FileInfo, unknown critical extension present");
                    }
                }
            }
            catch (X509ExtensionException extEx) {
                throw new CodingException(
                "Error decoding X509 extensions in FileInfo: " + extEx.toString() );
            }
        }
        catch (ClassCastException cce) {
            throw new CodingException(
                    "Bad ASN.1 encoding for ArchiveFile: " + cce.toString() );
        }
    }


    // PACKAGE CONSTRUCTOR

    FileInfo() {
        // The defaults are type 0, index -1, version 0, raw encoding and no extensions, and the
        // nested FileDirInfo starts with its own defaults.
        this.dirInfo = new FileDirInfo();
        this.fileType = new INTEGER( 0 );
        this.fileIndex = new INTEGER( -1 );
        // set to Binary encoding (for BIT STRING false means 0)
        this.encoding = new BIT_STRING( new boolean[]{false} );
        this.extensions = null;
        this.version = new INTEGER(0);
    }
}
