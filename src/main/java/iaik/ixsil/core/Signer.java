package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignerException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates an XML signature: a new Signature element, either as root of a new document
 * (enveloping or detached signatures) or appended to an element of a given document (enveloped
 * signatures). The signature is then built and signed through <code>getSignature()</code>.
 */
public class Signer extends AbstractSignatureHandler {

    /** The signature to build. */
    protected SignatureImpl signature_;

    /**
     * Creates the Signature element with the namespace declaration for its prefix, so that it is
     * in scope for all signature elements when they are canonicalized.
     */
    protected void initSignature(Element parent) throws SignerException {
        useCase_ = SIGNING_;
        String prefix = IXSILInit.getInitProperty(IXSILConstants.INITPROP_NS_PREFIX_XMLSIGNATURE_ELEM_);
        Element signatureDOMElem = signatureDocOM_.createElementNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
                prefix + IXSILConstants.SIGNATURE_TAG_);
        // An empty prefix declares the default namespace with "xmlns". Otherwise the prefix's last
        // character is dropped: "ds:" declares "ds" after the namespaces prefix.
        signatureDOMElem.setAttributeNS(IXSILConstants.NAMESPACE_URI_NAMESPACES_, (prefix.length() == 0) ? "xmlns"
                : IXSILConstants.NAMESPACE_PREFIX_NAMESPACES_ + prefix.substring(0, prefix.length() - 1),
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_);
        // Without a parent, the Signature becomes the document element of the new document.
        if (parent == null)
            signatureDocOM_.appendChild(signatureDOMElem);
        else
            parent.appendChild(signatureDOMElem);
        try {
            // Any failure while creating the signature object is reported as Signer.01 with the
            // cause.
            signature_ = new SignatureImpl(signatureDOMElem, uriResolverParameters_, SIGNING_);
        } catch (Exception e) {
            throw new SignerException("Signer.01", e);
        }
    }

    /**
     * Returns the signature to build and sign.
     */
    public SignerSignature getSignature() {
        return signature_;
    }

    /**
     * Returns the document that holds the signature.
     */
    public Document getDocument() {
        return signatureDocOM_;
    }

    /**
     * A signature that is the root of a new document.
     *
     * @param baseURI the absolute URI relative reference URIs are resolved against
     */
    public Signer(URI baseURI) throws SignatureHandlerException {
        super(baseURI);
        initSignature(null);
    }

    /**
     * A signature appended to an element of a document, e.g. an enveloped signature.
     *
     * @param document the document
     * @param baseURI the absolute URI of the document, or null
     * @param parent the element of the document the Signature element is appended to
     */
    public Signer(Document document, URI baseURI, Element parent) throws SignatureHandlerException {
        super(document, baseURI);
        // This check can only run after the super constructor, which Java requires to come first.
        Utils.checkArgForNull(parent, "parent");
        initSignature(parent);
    }
}
