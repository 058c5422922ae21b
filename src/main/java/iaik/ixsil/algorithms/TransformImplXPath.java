/*
 * Implements an XPath filtering transform: the expression is evaluated as a boolean once per input
 * node, and only nodes where it is true are kept. The expression and the XPath parameter element
 * come either from setParameters, which reads an existing Transform element, or from setXPath and
 * addNSDeclaration followed by toElement, which builds that element and stores its XPath child.
 * transform uses the stored XPath child as evaluation context, so it must run after setParameters
 * or toElement.
 */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Providing support for the XPath 1.0 specification.
 * 
 */

public class TransformImplXPath extends Transform {

	/**
	 * Default URI referencing the XPath 1.0 algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/1999/REC-xpath-19991116"; //$NON-NLS-1$

	/**
	 * XPath param element.
	 */
	protected Element xPathParamDOMElem_;

	/**
	 * Namespace declares.
	 */
	protected ArrayList xPathNSDeclarations_;

	/**
	 * Current XPath expression.
	 */
	protected String xPath_;

	/**
	 * class to hold a namespace declaration
	 */
	protected class NSDeclaration {

		/**
		 * Creates a new NSDeclaration object.
		 * 
		 * @param nSPrefix
		 * @param nSURI
		 */
		public NSDeclaration(String nSPrefix, String nSURI) {
			nSPrefix_ = nSPrefix;
			nSURI_ = nSURI;
		}

		/**
		 * Stored as the string form of the URI passed to addNSDeclaration.
		 */
		public String nSURI_;

		public String nSPrefix_;
	}

	/**
	 * @see iaik.ixsil.algorithms.Transform#transform()
	 */
	public Object transform() throws AlgorithmException {

		// check if data is set
		if (inputNodeSet_ == null && inputOctetStream_ == null) {
			throw new AlgorithmException("Algorithm.27"); //$NON-NLS-1$			
		}

		// The expression is checked before any stream parsing, so a missing expression fails
		// without parsing the input.
		if (xPath_ == null) {
			throw new AlgorithmException("Algorithm.23");//$NON-NLS-1$	
		}

		// create document set if not exists
		if (inputNodeSet_ == null) {
			// When only an octet stream is given, it is parsed and every node, attribute and
			// namespace node is selected, so the filter sees the full node set; parse and
			// selection failures both surface as Algorithm.33.
			try {
				Document tempDoc = DOMUtils
						.createDocumentFromXMLInstance(inputOctetStream_,
								inputURI_, 2, null, null);
				XPathUtilsInterface xp = XPathUtilsInterface.getInstance();
				xp.setupContext("(.//. | .//@* | .//namespace::*)", //$NON-NLS-1$
						tempDoc.getDocumentElement(), null, null);
				inputNodeSet_ = xp.selectNodeSet(tempDoc);
			} catch (Exception e) {
				throw new AlgorithmException("Algorithm.33", e); //$NON-NLS-1$
			}
		}

		// The parameter element is passed both as the context node and, wrapped in this
		// one-element list, as a node list for the XPath setup.
		ArrayList paramList = new ArrayList();
		paramList.add(xPathParamDOMElem_);
		NodeList paramNodeSet = DOMUtils.listToNodeList(paramList);

		ArrayList outputNodeSet = new ArrayList();

		try {
			XPathUtilsInterface xp = XPathUtilsInterface.getInstance();

			xp.setupContext(xPath_, xPathParamDOMElem_, null, paramNodeSet);

			// Each node is tested on its own and kept in input order, e.g. "not(self::comment())"
			// drops only comment nodes; an empty input yields an empty list.
			for (int i = 0; i < inputNodeSet_.getLength(); i++) {
				if (xp.selectBoolean(inputNodeSet_.item(i))) {
					outputNodeSet.add(inputNodeSet_.item(i));
				}
			}
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.28", e); //$NON-NLS-1$
		}

		NodeList xpatchAlgorithmOutputNodeSet = DOMUtils
				.listToNodeList(outputNodeSet);

		return xpatchAlgorithmOutputNodeSet;
	}

	/**
	 * @see iaik.ixsil.algorithms.Transform#toElement(org.w3c.dom.Document)
	 */
	public Element toElement(Document signatureDOMDoc)
			throws AlgorithmException {
		Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc"); //$NON-NLS-1$
		if (uri_ == null) {
			throw new AlgorithmException("Algorithm.20"); //$NON-NLS-1$
		}
		if (xPath_ == null) {
			throw new AlgorithmException("Algorithm.23"); //$NON-NLS-1$
		}

		Element transformDOMElement = signatureDOMDoc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", IXSILInit //$NON-NLS-1$
						.getInitProperty("namespacePrefix.XMLSignature") //$NON-NLS-1$
						+ "Transform"); //$NON-NLS-1$
		transformDOMElement.setAttributeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Algorithm", uri_.toString()); //$NON-NLS-1$

		// create xpath param element
		xPathParamDOMElem_ = signatureDOMDoc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", IXSILInit //$NON-NLS-1$
						.getInitProperty("namespacePrefix.XMLSignature") //$NON-NLS-1$
						+ "XPath"); //$NON-NLS-1$
		// The newly created XPath element replaces any previously stored one, so a later transform
		// call evaluates against this element owned by signatureDOMDoc.
		Text xPathTextNode = signatureDOMDoc.createTextNode(xPath_);
		xPathParamDOMElem_.appendChild(xPathTextNode);
		transformDOMElement.appendChild(xPathParamDOMElem_);

		// add ns declarations (if any)
		if (xPathNSDeclarations_ != null) {
			// Each declaration becomes an xmlns:prefix attribute, e.g. prefix "dsig" yields
			// xmlns:dsig; a repeated prefix overwrites the earlier value, since setAttributeNS
			// replaces an attribute with the same name.
			Iterator it = xPathNSDeclarations_.iterator();
			while (it.hasNext()) {

				NSDeclaration nsDcl = (NSDeclaration) it.next();
				xPathParamDOMElem_.setAttributeNS("http://www.w3.org/2000/xmlns/", //$NON-NLS-1$
						"xmlns:" + nsDcl.nSPrefix_, nsDcl.nSURI_); //$NON-NLS-1$
			}
		}

		return transformDOMElement;

	}

	/**
	 * Add a namespace declaration to the XPath transform element.
	 * 
	 * @param nSPrefix
	 *            the namespace prefix.
	 * @param nSURI
	 *            the namespace URI.
	 */
	public void addNSDeclaration(String nSPrefix, URI nSURI) {

		Utils.checkArgForNull(nSPrefix, "nSPrefix"); //$NON-NLS-1$
		Utils.checkArgForNull(nSURI, "nSURI"); //$NON-NLS-1$
		Utils.checkArgForCondition("nSPrefix", "".equals(nSPrefix)); //$NON-NLS-1$ //$NON-NLS-2$
		Utils.checkArgForCondition("nSURI", "".equals(nSURI)); //$NON-NLS-1$ //$NON-NLS-2$

		// The list is created lazily, so null means no declarations were added, which toElement
		// checks for.
		if (xPathNSDeclarations_ == null) {
			xPathNSDeclarations_ = new ArrayList();
		}

		xPathNSDeclarations_.add(new NSDeclaration(nSPrefix, nSURI.toString()));
	}

	public void setXPath(String xPath) {
		xPath_ = xPath;
	}

	/**
	 * @see iaik.ixsil.algorithms.Transform#setParameters(org.w3c.dom.Element)
	 */
	public void setParameters(Element transformElement)
			throws AlgorithmException {

		Utils.checkArgForNull(transformElement, "transformElement"); //$NON-NLS-1$

		try {

			xPathParamDOMElem_ = DOMUtils.getChildElementByTagNameNS(
					transformElement,
					"http://www.w3.org/2000/09/xmldsig#", //$NON-NLS-1$
					"XPath", //$NON-NLS-1$
					1);

			if (xPathParamDOMElem_ == null) {
				throw new AlgorithmException("Algorithm.24"); //$NON-NLS-1$
			}

			// The first child must be a Text node; a comment or element there raises a
			// ClassCastException, which becomes Algorithm.26.
			Text xPathTextNode = (Text) xPathParamDOMElem_.getFirstChild();

			if (xPathTextNode == null) {
				throw new AlgorithmException("Algorithm.25"); //$NON-NLS-1$
			}

			// Surrounding whitespace is removed, e.g. "\n  self::text()\n" becomes "self::text()";
			// namespace declarations on the element stay on it and are not copied into the
			// declaration list.
			xPath_ = xPathTextNode.getNodeValue().trim();

		} catch (Exception ex) {
			// AlgorithmExceptions thrown above are rethrown unchanged so the Algorithm.24 and
			// Algorithm.25 codes survive; any other failure is wrapped.
			if (ex instanceof AlgorithmException) {
				throw (AlgorithmException) ex;
			} else {
				throw new AlgorithmException("Algorithm.26", ex); //$NON-NLS-1$
			}
		}
	}

	public TransformImplXPath() {
		try {
			// The algorithm URI is a fixed constant, so a URIException here is turned into an
			// unchecked runtime exception.
			setURI(new URI(TransformImplXPath.DEFAULT_ALGORITHM_URI_));
		} catch (URIException uriEx) {
			throw new IXSILRuntimeException("IXSILRuntime.01", uriEx); //$NON-NLS-1$
		}
	}
}
