package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the transforms of a reference. The input is either a node set or an octet stream; the
 * output of <code>transform()</code> is a <code>NodeList</code> or an <code>InputStream</code>.
 */
public abstract class Transform extends Algorithm {

	/**
	 * The input node set, or null.
	 */
	protected NodeList inputNodeSet_;

	/**
	 * The input octets, or null.
	 */
	protected InputStream inputOctetStream_;

	/**
	 * The URI of the document the input comes from, or null for the signature document.
	 */
	protected URI inputURI_;

	/**
	 * Setting octets clears any node set, so only one input kind is held.
	 */
	public void setInput(InputStream input, URI inputURI) {
		inputOctetStream_ = input;
		inputNodeSet_ = null;
		inputURI_ = inputURI;
	}

	/**
	 * Setting a node set likewise clears the octets.
	 */
	public void setInput(NodeList input, URI inputURI) {
		inputNodeSet_ = input;
		inputOctetStream_ = null;
		inputURI_ = inputURI;
	}

	/**
	 * Applies the transform to the input.
	 *
	 * @return a <code>NodeList</code> or an <code>InputStream</code>
	 */
	public abstract Object transform() throws AlgorithmException;

	/**
	 * Transforms without parameters have nothing to read.
	 */
	public void setParameters(Element transformElement) throws AlgorithmException {
	}

	/**
	 * The Transform element carries only the Algorithm attribute.
	 */
	public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
		return createAlgorithmElement(signatureDOMDoc, "Transform"); //$NON-NLS-1$
	}
}
