package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of all algorithms (transforms, digests, signatures, canonicalizations), identified by their
 * algorithm URI.
 */
public abstract class Algorithm {

	/**
	 * The algorithm URI.
	 */
	protected URI uri_;

	public void setURI(URI uri) {
		uri_ = uri;
	}

	public URI getURI() {
		return uri_;
	}

	/**
	 * Reads the algorithm parameters from the element that names the algorithm.
	 */
	public abstract void setParameters(Element algorithmElement) throws AlgorithmException;

	/**
	 * Creates the element that names the algorithm, with its parameters.
	 */
	public abstract Element toElement(Document signatureDOMDoc) throws AlgorithmException;

	/**
	 * Creates an XML signature element with the given local name and an Algorithm attribute.
	 */
	protected Element createAlgorithmElement(Document signatureDOMDoc, String localName) throws AlgorithmException {
		// Without a URI the Algorithm attribute cannot be written, so fail before creating
		// anything.
		if (uri_ == null) {
			throw new AlgorithmException("Algorithm.20"); //$NON-NLS-1$
		}
		// The prefix is concatenated as is, so the property must carry its own colon, e.g. "ds:"
		// gives "ds:DigestMethod".
		Element elem = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", //$NON-NLS-1$
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + localName); //$NON-NLS-1$
		// The attribute value is the string form of the algorithm URI.
		elem.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", uri_.toString()); //$NON-NLS-1$
		return elem;
	}
}
