package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExclusiveCanonicalXMLSerializerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the Transform algorithm:
 * <{@link TransformImplExclusiveCanonicalXML}>
 * 
 * The algorithm creates a canonical representation based on the exclusive
 * canonical XML 1.0 specification to be determined from the data passed to this
 * TransformAlgorithm previously.
 * 
 */

public class TransformImplExclusiveCanonicalXML extends Transform {

	/**
	 * One or more namespace prefixes, separated by white space, within the
	 * XMLSignature to be canonicalized are closely utilized by XML content
	 * outside that signature.
	 */
	protected String inclusiveNamespacePrefixes_;

	/**
	 * iff true then comments are omitted
	 */
	protected boolean omitComments_ = true;

	/**
	 * The namespace prefix used for the exclusive canonical XML namespace.
	 */
	protected static final String NAMESPACE_PREFIX_EC14N_ = "ec14n";

	/**
	 * XML attribute name to specify the list of namespace prefixes that must
	 * be considered to be inclusive.
	 */
	protected static final String INCLUSIVENAMESPACES_ATTR_PREFIXLIST_ = "PrefixList";

	/**
	 * InclusiveNamespaces element local name.
	 */
	protected static final String INCLUSIVENAMESPACES_TAG_ = "InclusiveNamespaces";

	/**
	 * Default URI referencing the exclusive canonical XML algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2001/10/xml-exc-c14n#";

	/**
	 * @see iaik.ixsil.algorithms.Transform#transform()
	 */
	public Object transform() throws AlgorithmException {

		// check if data is set
		if (inputNodeSet_ == null && inputOctetStream_ == null) {
			throw new AlgorithmException("Algorithm.31"); //$NON-NLS-1$
		}

		// create document set if not exists
		if (inputNodeSet_ == null) {

			try {
				// The octet stream is parsed into a temporary document and every node, attribute
				// and namespace node below it is selected, so the serializer always receives a
				// node set.
				Document tempDoc = DOMUtils
						.createDocumentFromXMLInstance(inputOctetStream_,
								inputURI_, 2, null, null);
				XPathUtilsInterface xp = XPathUtilsInterface.getInstance();
				// The context here is the document node, so the document element itself is
				// included.
				xp.setupContext("(.//. | .//@* | .//namespace::*)", tempDoc, //$NON-NLS-1$
						null, null);

				inputNodeSet_ = xp.selectNodeSet(tempDoc);
			} catch (Exception e) {
				throw new AlgorithmException("Algorithm.33", e); //$NON-NLS-1$
			}
		}

		try {
			// The serializer class is named by an init property so the implementation can be
			// swapped without changing this transform.
			String canonicalXMLImplClass = IXSILInit
					.getInitProperty("CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass"); //$NON-NLS-1$
			if (canonicalXMLImplClass == null) {
				Object[] params = new Object[1];
				params[0] = "CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass"; //$NON-NLS-1$
				throw new InitException("Init.08", params); //$NON-NLS-1$
			}

			// The signature looked up must match the static factory exactly: a NodeList, a String
			// and a primitive boolean.
			Class[] paramTypes = { Class.forName("org.w3c.dom.NodeList"), //$NON-NLS-1$
					Class.forName("java.lang.String"), boolean.class }; //$NON-NLS-1$
			Class c = IXSILInit.forName(canonicalXMLImplClass);
			Method getCanonicalXMLSerializer = c.getMethod(
					"getExclusiveCanonicalXMLSerializer", paramTypes); //$NON-NLS-1$
			// A null prefix list is passed on unchanged; the serializer then gets no inclusive
			// prefixes.
			Object[] params = { inputNodeSet_, inclusiveNamespacePrefixes_,
					new Boolean(this.omitComments_) };

			ExclusiveCanonicalXMLSerializerInterface xmlSer = (ExclusiveCanonicalXMLSerializerInterface) getCanonicalXMLSerializer
					.invoke(null, params);

			return xmlSer.serialize();
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.32", e); //$NON-NLS-1$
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

		Element transformDOMElement = signatureDOMDoc.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", IXSILInit //$NON-NLS-1$
						.getInitProperty("namespacePrefix.XMLSignature") //$NON-NLS-1$
						+ "Transform"); //$NON-NLS-1$
		transformDOMElement.setAttributeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Algorithm", uri_.toString()); //$NON-NLS-1$

		// An InclusiveNamespaces child is written only for a non-empty prefix list, so null and ""
		// both give a bare Transform element.
		if (inclusiveNamespacePrefixes_ != null
				&& inclusiveNamespacePrefixes_.length() > 0) {
			// add inclusive namespace prefixes
			Element _inclusiveNSPrefixesElem = signatureDOMDoc
					.createElementNS(
							TransformImplExclusiveCanonicalXML.DEFAULT_ALGORITHM_URI_,
							TransformImplExclusiveCanonicalXML.NAMESPACE_PREFIX_EC14N_
									+ ":"
									+ TransformImplExclusiveCanonicalXML.INCLUSIVENAMESPACES_TAG_);
			// The ec14n prefix is declared on the child itself so the element's prefix resolves
			// wherever the Transform is placed.
			_inclusiveNSPrefixesElem
					.setAttributeNS(
							"http://www.w3.org/2000/xmlns/", //$NON-NLS-1$
							"xmlns:" //$NON-NLS-1$
									+ TransformImplExclusiveCanonicalXML.NAMESPACE_PREFIX_EC14N_,
							TransformImplExclusiveCanonicalXML.DEFAULT_ALGORITHM_URI_);
			// PrefixList is an unqualified attribute, hence the null namespace URI.
			_inclusiveNSPrefixesElem
					.setAttributeNS(
							null, TransformImplExclusiveCanonicalXML.INCLUSIVENAMESPACES_ATTR_PREFIXLIST_,
							inclusiveNamespacePrefixes_);
			transformDOMElement.appendChild(_inclusiveNSPrefixesElem);
		}

		return transformDOMElement;

	}

	/**
	 * @see iaik.ixsil.algorithms.Transform#setParameters(org.w3c.dom.Element)
	 */
	public void setParameters(Element transformEl) {
		Utils.checkArgForNull(transformEl, "transformEl"); //$NON-NLS-1$

		// InclusiveNamespaces
		Element _inclusiveNsEl = DOMUtils.getChildElementByTagNameNS(
				transformEl,
				TransformImplExclusiveCanonicalXML.DEFAULT_ALGORITHM_URI_,
				TransformImplExclusiveCanonicalXML.INCLUSIVENAMESPACES_TAG_,
				1);
		// Without the child, any previously set prefix list stays in place.
		if (_inclusiveNsEl != null) {
			inclusiveNamespacePrefixes_ = _inclusiveNsEl
					.getAttributeNS(
							null,
							TransformImplExclusiveCanonicalXML.INCLUSIVENAMESPACES_ATTR_PREFIXLIST_);
		}

	}

	public void setInclusiveNamespacePrefixes(String inclusiveNamespacePrefixes) {
		inclusiveNamespacePrefixes_ = inclusiveNamespacePrefixes;
	}

	/**
	 * Every instance starts with the default algorithm URI; a URIException here becomes unchecked.
	 */
	public TransformImplExclusiveCanonicalXML() {
		inclusiveNamespacePrefixes_ = null;
		try {
			setURI(new URI(
					TransformImplExclusiveCanonicalXML.DEFAULT_ALGORITHM_URI_));
		} catch (URIException uriEx) {
			throw new IXSILRuntimeException("IXSILRuntime.01", uriEx); //$NON-NLS-1$
		}
	}
}
