package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.VerifierException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Verifies an XML signature: parses the document and takes its first Signature element (in
 * document order), to be verified through <code>getSignature()</code>.
 */
public class Verifier extends AbstractSignatureHandler {

    /** The signature to verify. */
    protected SignatureImpl signature_;

    /**
     * Returns the signature to verify.
     */
    public VerifierSignature getSignature() {
        return signature_;
    }

    /**
     * @param signatureDocStream the XML document holding the signature
     * @param baseURI the absolute URI of the document, or null
     * @param schemaLocations pairs "namespace location" of schemas to validate against, or null
     * @param schemaImports further schema locations, or null
     */
    public Verifier(InputStream signatureDocStream, URI baseURI, String schemaLocations, String schemaImports)
        throws SignatureHandlerException {
        super(signatureDocStream, baseURI, schemaLocations, schemaImports);
        // Set after the super constructor, which has already parsed the document.
        useCase_ = VERIFYING_;
        // The whole document is searched, so this is the first Signature in document order, even a
        // nested one.
        Element signatureDOMElem = (Element) signatureDocOM_.getElementsByTagNameNS(
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_, IXSILConstants.SIGNATURE_TAG_).item(0);
        if (signatureDOMElem == null)
            throw new VerifierException("Verifier.01");
        try {
            signature_ = new SignatureImpl(signatureDOMElem, uriResolverParameters_, VERIFYING_);
        } catch (Exception e) {
            // A Signature element that cannot be parsed is reported as Verifier.02 with the cause.
            throw new VerifierException("Verifier.02", e);
        }
    }
}
