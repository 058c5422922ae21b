package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the Transform algorithm:
 * <{@link TransformImplXSLT}>
 * 
 * The algorithm evaluates the stylesheet, that represents the content of the
 * XSLT transformation parameters element.
 * 
 * Note: If no input octet stream has been set, the canonical XML algorithm is
 * applied to the input node set before the transformation.
 * 
 * 
 */

public class TransformImplXSLT extends Transform {

	/**
	 * A stylesheet (XSLT) element.
	 */
	protected Element styleSheetDOMElem_ = null;
	
	/** The base stylesheet URI, if any. */
	protected URI styleSheetURI_;

	/**
	 * The stylesheet tag synonym.
	 */
	protected static final String STYLESHEET_TAG_SYNONYM_ = "transform"; //$NON-NLS-1$

	/**
	 * The stylesheet tag name.
	 */
	protected static final String STYLESHEET_TAG_ = "stylesheet"; //$NON-NLS-1$

	/**
	 * XSLT Namespace URI.
	 */
	protected static final String NAMESPACE_URI_XSLT_ = "http://www.w3.org/1999/XSL/Transform"; //$NON-NLS-1$

	/**
	 * Default URI referencing the XSLT algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/1999/REC-xslt-19991116"; //$NON-NLS-1$

	/**
	 * the {@link URIResolver} responsible for resolving URIs within the process
	 * of transformation
	 */
	protected URIResolver uRIResolver_ = null;

	/**
	 * The {@link Transformer} to be used for transforming XML documents.
	 */
	protected Transformer transformer_ = null;

	/**
	 * Builds the {@link Transformer} to be used for transforming XML documents.
	 * 
	 * @throws AlgorithmException
	 */
	private void buildTransformer() throws AlgorithmException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The stylesheet element is serialized to bytes and reparsed by the factory, so the
			// transformer never shares the DOM element.
			DOMUtils.serializeElement(styleSheetDOMElem_, bos);
			
			String absoluteStyleSheetURI = null;
			
			// The stylesheet URI, if set, takes precedence over the input URI as the base for
			// resolving relative references; with neither, there is no base.
			if (styleSheetURI_ != null)
				absoluteStyleSheetURI = styleSheetURI_.toString();
			else if (inputURI_ != null)
				absoluteStyleSheetURI = inputURI_.toString();

			// The JDK's own processor: the JVM-wide one (Xalan) drops literal result attributes
			// under secure processing.
			TransformerFactory transformerFactory = TransformerFactory
					.newDefaultInstance();
			// Secure processing is switched on before the stylesheet is compiled, which limits
			// what the stylesheet may do.
			transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

			// The resolver is set on the factory for includes and imports during compilation and
			// again on the transformer for document() calls at run time.
			if (uRIResolver_ != null) {
				transformerFactory.setURIResolver(uRIResolver_);
			}
			
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

			transformer_ = transformerFactory.newTransformer(new StreamSource(bis, absoluteStyleSheetURI));
			
			if (uRIResolver_ != null) {
				transformer_.setURIResolver(uRIResolver_);
			}		
		} catch (Exception ex) {
			throw new AlgorithmException("Algorithm.42", ex); //$NON-NLS-1$
	}
	}

	/**
	 * @see iaik.ixsil.algorithms.Transform#transform()
	 */
	public Object transform() throws AlgorithmException {

		// check if data is set
		if (inputNodeSet_ == null && inputOctetStream_ == null) {
			throw new AlgorithmException("Algorithm.43"); //$NON-NLS-1$
		}

		if (styleSheetDOMElem_ == null) {
			throw new AlgorithmException("Algorithm.41"); //$NON-NLS-1$
		}

		// The transformer is rebuilt on every call, so resolver or stylesheet changes take effect
		// each time.
		buildTransformer();

		// Canonicalization needed
		if (inputOctetStream_ == null) {
			try {
				TransformImplCanonicalXML canonicalXMLTransformer = new TransformImplCanonicalXML();
				canonicalXMLTransformer.setInput(inputNodeSet_, null);
				// The canonical octets replace the input stream, so a later call takes the stream
				// path.
				inputOctetStream_ = (InputStream) canonicalXMLTransformer
						.transform();
			} catch (Exception e) {
				throw new AlgorithmException("Algorithm.44", e); //$NON-NLS-1$
			}
		}
		try {
			StreamSource source_ = new StreamSource(inputOctetStream_);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult result_ = new StreamResult(bos);
			transformer_.transform(source_, result_);
			// All output is buffered in memory and returned as a fresh stream.
			return new ByteArrayInputStream(bos.toByteArray());
		} catch (TransformerException ex) {
			throw new AlgorithmException("Algorithm.45", ex); //$NON-NLS-1$
		}

	}

	/**
	 * @see iaik.ixsil.algorithms.Transform#toElement(org.w3c.dom.Document)
	 */
	public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
		Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc"); //$NON-NLS-1$
		if (uri_ == null) {
			throw new AlgorithmException("Algorithm.20"); //$NON-NLS-1$
		}
		if (styleSheetDOMElem_ == null) {
			throw new AlgorithmException("Algorithm.41"); //$NON-NLS-1$
		}

		Element transformDOMElement = signatureDOMDoc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", IXSILInit //$NON-NLS-1$
						.getInitProperty("namespacePrefix.XMLSignature") //$NON-NLS-1$
						+ "Transform"); //$NON-NLS-1$
		transformDOMElement.setAttributeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Algorithm", uri_.toString()); //$NON-NLS-1$

		// A stylesheet from another document is deep-copied in; one from the same document is
		// moved, which takes it out of its current parent.
		if (signatureDOMDoc != styleSheetDOMElem_.getOwnerDocument()) {
			transformDOMElement.appendChild(signatureDOMDoc.importNode(
					styleSheetDOMElem_, true));

		} else {
			transformDOMElement.appendChild(styleSheetDOMElem_);
		}

		return transformDOMElement;

	}

	public URIResolver getURIResolver() throws AlgorithmException {
		return uRIResolver_;
	}

	public void setURIResolver(URIResolver uriResolver) {
		uRIResolver_ = uriResolver;
	}

	/**
	 * Set stylesheet instance by reading the XML from an input stream.
	 * 
	 * @param styleSheetXMLStream
	 *            the XML stream of the style sheet document.
	 * @param styleSheetURI
	 * 			is the {@link URI} of the stylesheet, if any.
	 * @throws AlgorithmException
	 */
	public void setStyleSheet(InputStream styleSheetXMLStream, URI styleSheetURI)
			throws AlgorithmException {

		Utils.checkArgForNull(styleSheetXMLStream, "styleSheetXMLStream"); //$NON-NLS-1$

		try {
			Document doc = DOMUtils.createDocumentFromXMLInstance(
					styleSheetXMLStream, styleSheetURI, 1,
					null, null);
			Element styleSheetDoc = doc.getDocumentElement();

			if (styleSheetDoc == null) {
				throw new AlgorithmException("Algorithm.38"); //$NON-NLS-1$
			}

			String styleSheetElementName = styleSheetDoc.getLocalName();

			// The root element must be stylesheet or transform in the XSLT namespace; otherwise
			// the name and namespace are reported.
			if ((!TransformImplXSLT.STYLESHEET_TAG_.equals(styleSheetElementName) && !TransformImplXSLT.STYLESHEET_TAG_SYNONYM_
					.equals(styleSheetElementName))
					|| !TransformImplXSLT.NAMESPACE_URI_XSLT_
							.equals(styleSheetDoc.getNamespaceURI())) {
				// the root element is not an xslt:stylesheet or xslt:transform element
				Object[] messageParams = { styleSheetDoc.getLocalName() + " in NS " + styleSheetDoc.getNamespaceURI() }; //$NON-NLS-1$
				throw new AlgorithmException("Algorithm.39", messageParams); //$NON-NLS-1$
			}

			styleSheetDOMElem_ = styleSheetDoc;
			styleSheetURI_ = styleSheetURI;
		} catch (DOMUtilsException e) {
			throw new AlgorithmException("Algorithm.40", e); //$NON-NLS-1$
		}
	}

	/**
	 * Set stylesheet instance.
	 * 
	 * @param styleSheetDOMElem
	 *            the style sheet DOM element.
	 * @param styleSheetURI
	 * 			is the {@link URI} of the stylesheet, if any.
	 * @throws AlgorithmException
	 */
	public void setStyleSheet(Element styleSheetDOMElem, URI styleSheetURI) throws AlgorithmException {

		Utils.checkArgForNull(styleSheetDOMElem, "styleSheetDOMElem"); //$NON-NLS-1$

		try {
			// The first check throws when the name is not stylesheet; the catch then accepts only
			// transform, so either name passes.
			Utils
					.checkArgForCondition(
							"styleSheetDOMElem", !TransformImplXSLT.STYLESHEET_TAG_.equals(styleSheetDOMElem.getLocalName())); //$NON-NLS-1$
		} catch (IXSILIllegalArgumentException e) {
			Utils
					.checkArgForCondition(
							"styleSheetDOMElem", !TransformImplXSLT.STYLESHEET_TAG_SYNONYM_.equals(styleSheetDOMElem.getLocalName())); //$NON-NLS-1$
		}

		// Both names must also be in the XSLT namespace.
		Utils
				.checkArgForCondition(
						"styleSheetDOMElem", !TransformImplXSLT.NAMESPACE_URI_XSLT_.equals(styleSheetDOMElem.getNamespaceURI())); //$NON-NLS-1$

		styleSheetDOMElem_ = styleSheetDOMElem;
		styleSheetURI_ = styleSheetURI;
	}

	/**
	 * @see iaik.ixsil.algorithms.Transform#setParameters(org.w3c.dom.Element)
	 */
	public void setParameters(Element transformEl) throws AlgorithmException {
		Utils.checkArgForNull(transformEl, "transformElement"); //$NON-NLS-1$

		Element styleSheetElement;

		// try namespace declaration xslt:stylesheet
		styleSheetElement = DOMUtils.getChildElementByTagNameNS(transformEl,
				TransformImplXSLT.NAMESPACE_URI_XSLT_, TransformImplXSLT.STYLESHEET_TAG_,
				1);

		// try namespace declaration xslt:transform
		if (styleSheetElement == null) {
			styleSheetElement = DOMUtils.getChildElementByTagNameNS(
					transformEl, TransformImplXSLT.NAMESPACE_URI_XSLT_,
					TransformImplXSLT.STYLESHEET_TAG_SYNONYM_, 1);

			if (styleSheetElement == null) {
				throw new AlgorithmException("Algorithm.38"); //$NON-NLS-1$
			}
		}

		// The base stylesheet URI is left as it was, so an earlier URI may still apply.
		styleSheetDOMElem_ = styleSheetElement;

	}

	public TransformImplXSLT() {
		uRIResolver_ = null;
		transformer_ = null;
		styleSheetURI_ = null;
		try {
			setURI(new URI(TransformImplXSLT.DEFAULT_ALGORITHM_URI_));
		} catch (URIException uriEx) {
			throw new IXSILRuntimeException("IXSILRuntime.01", uriEx); //$NON-NLS-1$
		}
	}

}
