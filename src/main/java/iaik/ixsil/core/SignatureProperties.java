package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SignatureProperties element.
 */
public class SignatureProperties implements SignerSignatureProperties, VerifierSignatureProperties {

    /** The SignatureProperties element. */
    protected Element signaturePropertiesDOMElem_;

    /**
     * @param signaturePropertiesDOMElem a SignatureProperties element; one from another
     *        document is imported into the signature document
     * @param signatureDOMDoc the signature document
     */
    public SignatureProperties(Element signaturePropertiesDOMElem, Document signatureDOMDoc) {
        Utils.checkArgForNull(signaturePropertiesDOMElem, "signaturePropertiesDOMElem");
        // Rejects any element that is not a SignatureProperties element in the XML Signature
        // namespace.
        Utils.checkArgForCondition("signaturePropertiesDOMElem", !DOMUtils.checkExpandedElementName(
                signaturePropertiesDOMElem, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
                IXSILConstants.SIGNATUREPROPERTIES_TAG_));
        // An element already owned by the signature document is kept as it is. Otherwise a deep
        // copy is imported, so later changes to the passed element do not reach the copy.
        signaturePropertiesDOMElem_ = (signaturePropertiesDOMElem.getOwnerDocument() == signatureDOMDoc) ?
                signaturePropertiesDOMElem : (Element) signatureDOMDoc.importNode(signaturePropertiesDOMElem, true);
    }
}
