package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The enveloped signature transform: removes the Signature element that contains this transform
 * from the input node set, by the XPath filter of the XML signature specification.
 */
public class TransformImplEnvelopedSignature extends Transform {

	/**
	 * Default URI referencing the algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#enveloped-signature"; //$NON-NLS-1$

	/**
	 * The Transform element; it is the result of here() in the filter expression.
	 */
	protected Element transformDOMElem_;

	public Object transform() throws AlgorithmException {
		if (inputNodeSet_ == null && inputOctetStream_ == null) {
			throw new AlgorithmException("Algorithm.27"); //$NON-NLS-1$
		}
		// here() needs the Transform element, set by setParameters when parsing or by toElement
		// when creating.
		if (transformDOMElem_ == null) {
			throw new AlgorithmException("Algorithm.09"); //$NON-NLS-1$
		}
		try {
			XPathUtilsInterface xp = XPathUtilsInterface.getInstance();
			// Octet input is parsed and all its nodes taken, as for canonicalization.
			if (inputNodeSet_ == null) {
				Document tempDoc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_, 2, null, null);
				xp.setupContext("(.//. | .//@* | .//namespace::*)", tempDoc, null, null); //$NON-NLS-1$
				inputNodeSet_ = xp.selectNodeSet(tempDoc);
			}
			// The constant expression uses a dummy prefix, replaced with "dsig:", which is bound
			// to the signature namespace below.
			String expr = Utils.searchReplace(IXSILConstants.XPATHEXPR_ENVELOPED_SIG_,
					IXSILConstants.XPATHEXPR_ENVELOPED_SIG_DUMMY_PREFIX_, "dsig:"); //$NON-NLS-1$
			// The single node that here() returns in the filter.
			ArrayList here = new ArrayList();
			here.add(transformDOMElem_);
			xp.setupContext(expr, transformDOMElem_, "dsig " + IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_, //$NON-NLS-1$
					DOMUtils.listToNodeList(here));
			ArrayList output = new ArrayList();
			// The expression is evaluated per node as a boolean; nodes for which it is false,
			// those inside the enclosing Signature, are dropped.
			for (int i = 0; i < inputNodeSet_.getLength(); i++) {
				if (xp.selectBoolean(inputNodeSet_.item(i))) {
					output.add(inputNodeSet_.item(i));
				}
			}
			return DOMUtils.listToNodeList(output);
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.28", e); //$NON-NLS-1$
		}
	}

	public void setParameters(Element transformElement) throws AlgorithmException {
		transformDOMElem_ = transformElement;
	}

	public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
		// Kept, so a transform built for a new signature also knows its own element for here().
		transformDOMElem_ = super.toElement(signatureDOMDoc);
		return transformDOMElem_;
	}

	public TransformImplEnvelopedSignature() {
		try {
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		} catch (URIException uriEx) {
			throw new IXSILRuntimeException("IXSILRuntime.01", uriEx); //$NON-NLS-1$
		}
	}
}
