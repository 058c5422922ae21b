package com.solrator.toolkit.roaming;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's roaming files, at most one of each type: <code>EntrustFiles ::= SEQUENCE OF EntrustFileDesc</code>.
 */
public class EntrustFiles {

    /**
     * Keeps insertion order, which toASN1Object reproduces. There is at most one file per type.
     */
    private final List<EntrustFileDesc> files = new ArrayList<EntrustFileDesc>();

    /** Adds a file; it replaces a file of the same type. */
    public void addFile(EntrustFileDesc file) {
        // A file of a type already present takes over that position, so the order of the list does
        // not change.
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getFileType().equals(file.getFileType())) {
                files.set(i, file);
                return;
            }
        }
        files.add(file);
    }

    /** @return the file of the given type, null if there is none */
    public EntrustFileDesc getFile(ObjectID fileType) {
        for (EntrustFileDesc file : files) {
            if (file.getFileType().equals(fileType))
                return file;
        }
        return null;
    }

    /**
     * Returns a new array on each call; the descriptors in it are the same objects.
     */
    public EntrustFileDesc[] toArray() {
        return files.toArray(new EntrustFileDesc[0]);
    }

    /** Adds the files of an EntrustFiles SEQUENCE. */
    public void decode(ASN1Object obj) throws CodingException {
        // Decoding adds to the files already held. If a type repeats in the input, the last one is
        // kept.
        if (!(obj instanceof SEQUENCE))
            throw new CodingException("EntrustFiles must be a SEQUENCE");
        try {
            for (int i = 0; i < obj.countComponents(); i++)
                addFile(new EntrustFileDesc(obj.getComponentAt(i)));
        } catch (ClassCastException e) {
            throw new CodingException("Not an EntrustFileDesc", e);
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (EntrustFileDesc file : files)
            seq.addComponent(file.toASN1Object());
        return seq;
    }
}
