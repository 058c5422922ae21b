package iaik.ixsil.util;

import iaik.ixsil.exceptions.InternalReferenceResolverException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Resolves a same-document URI (empty or fragment only) to a node set.
 */
public interface InternalReferenceResolverInterface {

    /**
     * @param uri the same-document URI
     * @param xmlDocumentOM the document the URI points into
     * @param hereResult the nodes used as result of the here() function
     * @return the referenced node set
     */
    public NodeList resolve(URI uri, Document xmlDocumentOM, NodeList hereResult)
        throws InternalReferenceResolverException;
}
