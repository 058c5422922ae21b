package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SignatureProperty element.
 */
public class SignatureProperty {

    /** The SignatureProperty element. */
    protected Element signaturePropertyDOMElem_;

    public SignatureProperty(Element signaturePropertyDOMElem, Document signatureDOMDoc) {
        Utils.checkArgForNull(signaturePropertyDOMElem, "signaturePropertyDOMElem");
        Utils.checkArgForCondition("signaturePropertyDOMElem", !DOMUtils.checkExpandedElementName(
                signaturePropertyDOMElem, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
                IXSILConstants.SIGNATUREPROPERTY_TAG_));
        signaturePropertyDOMElem_ = signaturePropertyDOMElem;
    }
}
