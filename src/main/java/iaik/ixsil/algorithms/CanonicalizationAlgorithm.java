package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Base of the canonicalization algorithms (CanonicalizationMethod). Since a canonicalization
 * algorithm may also be a transform of a reference, it is one.
 */
public abstract class CanonicalizationAlgorithm extends Transform {

	/**
	 * A node set with no input URI, i.e. taken from the signature document.
	 */
	public void setInput(NodeList input) {
		setInput(input, null);
	}

	/**
	 * Canonicalizes the input node set.
	 *
	 * @return the canonical octets
	 */
	public abstract InputStream canonicalize() throws AlgorithmException;

	/**
	 * Canonicalizes the input; octets are parsed first and all their nodes taken.
	 */
	public Object transform() throws AlgorithmException {
		if (inputNodeSet_ == null && inputOctetStream_ == null) {
			throw new AlgorithmException("Algorithm.07"); //$NON-NLS-1$
		}
		if (inputNodeSet_ == null) {
			try {
				// Octets are parsed into a temporary document, resolving relative to the input
				// URI.
				Document tempDoc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_, 2, null, null);
				XPathUtilsInterface xp = XPathUtilsInterface.getInstance();
				// Selects every node, attribute and namespace node below the document: the full
				// node set canonicalize() works on.
				xp.setupContext("(.//. | .//@* | .//namespace::*)", tempDoc, null, null); //$NON-NLS-1$
				// Stored as the input, so canonicalize() sees a node set.
				inputNodeSet_ = xp.selectNodeSet(tempDoc);
			} catch (Exception e) {
				throw new AlgorithmException("Algorithm.33", e); //$NON-NLS-1$
			}
		}
		return canonicalize();
	}
}
