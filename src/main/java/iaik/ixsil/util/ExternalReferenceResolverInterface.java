package iaik.ixsil.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

import java.io.InputStream;

/**
 * Resolves a URI that points outside the signature document to its octets.
 */
public interface ExternalReferenceResolverInterface {

    /**
     * @param uri the URI to resolve; a relative URI is resolved against the resolver's base URI
     * @return the octets of the resource
     */
    public InputStream resolve(URI uri) throws ExternalReferenceResolverException;
}
