package iaik.ixsil.util;

import iaik.ixsil.exceptions.CanonicalXMLSerializerException;

import java.io.InputStream;

/**
 * Serializes a node set according to Exclusive XML Canonicalization 1.0.
 */
public interface ExclusiveCanonicalXMLSerializerInterface {

    /**
     * @return the UTF-8 octets of the canonical form
     */
    public InputStream serialize() throws CanonicalXMLSerializerException;
}
