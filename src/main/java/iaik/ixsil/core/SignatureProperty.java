/*
 * Wraps an XML Signature SignatureProperty element. The constructor rejects a null element or one
 * that is not a SignatureProperty.
 */
package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SignatureProperty element; the constructor checks that the element is one.
 */
public class SignatureProperty {

    public SignatureProperty(Element signaturePropertyDOMElem, Document signatureDOMDoc) {
        Utils.checkArgForNull(signaturePropertyDOMElem, "signaturePropertyDOMElem");
        // The name check is negated, so the argument fails exactly when the element's namespace or
        // local name differs from the XML Signature SignatureProperty.
        Utils.checkArgForCondition("signaturePropertyDOMElem", !DOMUtils.checkExpandedElementName(
                signaturePropertyDOMElem, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
                IXSILConstants.SIGNATUREPROPERTY_TAG_));
    }
}
