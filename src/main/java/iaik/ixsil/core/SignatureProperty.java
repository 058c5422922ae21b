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

    public String getId() {
        String id = signaturePropertyDOMElem_.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                IXSILConstants.SIGNATUREPROPERTY_ATTR_ID_);
        return "".equals(id) ? null : id;
    }

    /**
     * Returns the Target attribute: a reference to the signature the property belongs to.
     */
    public String getTarget() {
        return signaturePropertyDOMElem_.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                IXSILConstants.SIGNATUREPROPERTY_ATTR_TARGET_);
    }

    /**
     * Returns the SignatureProperty element, whose children are the property.
     */
    public Element toElement() {
        return signaturePropertyDOMElem_;
    }

    public SignatureProperty(Element signaturePropertyDOMElem, Document signatureDOMDoc) {
        Utils.checkArgForNull(signaturePropertyDOMElem, "signaturePropertyDOMElem");
        Utils.checkArgForCondition("signaturePropertyDOMElem", !DOMUtils.checkExpandedElementName(
                signaturePropertyDOMElem, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
                IXSILConstants.SIGNATUREPROPERTY_TAG_));
        signaturePropertyDOMElem_ = signaturePropertyDOMElem;
    }
}
