/*
 * Holds the DOM tree of a signature document together with the resolver settings used to resolve
 * URIs against that document's base URI. Each of the three constructors stores the base URI in the
 * resolver parameters before calling initResolvers, because the external resolver is built from
 * that base. The constructors differ in where the DOM comes from: a document the caller supplies,
 * a parsed input stream, or a new empty document. The two setters replace the default resolvers
 * after construction.
 */
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.InternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPointerReferenceResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

abstract class AbstractSignatureHandler {
    // ########################### CONSTANTS FIELDS #################################
    private static final String NULL_URI = "null://null/null";

    /**
     * These flags match the useCase argument of SignatureImpl's constructor, where true selects
     * signing and false selects verification.
     */
    protected static final boolean VERIFYING_ = false;

    protected static final boolean SIGNING_ = true;

    // ############################## FIELDS ########################################
    protected boolean validated_;

    protected Document signatureDocOM_;

    protected boolean useCase_;

    /**
     * Holds the base URI and both resolvers. Every constructor creates it before calling
     * initResolvers, and the setters below write into it.
     */
    protected ResolverParameters uriResolverParameters_;

    // ############################## METHODS #######################################
    protected void initResolvers() {
        // Runs only after baseURI is set, because the external resolver captures the base URI when
        // it is built. Calling this again would discard any resolvers installed through the
        // setters.
        uriResolverParameters_.internalRefResolver = new XPointerReferenceResolver();
        uriResolverParameters_.externalRefResolver = new ExternalReferenceResolverImpl(uriResolverParameters_.baseURI);
    }

    /**
     * Sets the <code>ExternalReferenceResolverInterface</code> resolver.
     * 
     * @param externalResolver
     *            the external resolver to use
     */
    public void setExternalRefResolver(ExternalReferenceResolverInterface externalResolver) {
        Utils.checkArgForNull(externalResolver, "externalRefResolver");
        uriResolverParameters_.externalRefResolver = externalResolver;
    }

    /**
     * Sets the <code>InternalReferenceResolverInterface</code> resolver.
     * 
     * @param internalResolver
     *            the internal resolver to use
     */
    public void setInternalRefResolver(InternalReferenceResolverInterface internalResolver) {
        Utils.checkArgForNull(internalResolver, "internalRefResolver");
        uriResolverParameters_.internalRefResolver = internalResolver;
    }

    /**
     * Wraps an existing DOM without parsing anything, so validated_ is set to true directly.
     */
    protected AbstractSignatureHandler(Document signatureDocOM, URI signatureDocBaseURI) {
        Utils.checkArgForNull(signatureDocOM, "signatureDocOM");
        try {
            if (signatureDocBaseURI == null)
                signatureDocBaseURI = new URI(NULL_URI);
        }
        catch (URIException e) {
            // this will never happen
        }
        Utils.checkArgForNull(signatureDocBaseURI, "signatureDocBaseURI");
        Utils.checkArgForCondition("signatureDocBaseURI", !signatureDocBaseURI.isAbsolute());
        signatureDocOM_ = signatureDocOM;
        validated_ = true;
        uriResolverParameters_ = new ResolverParameters();
        uriResolverParameters_.baseURI = signatureDocBaseURI;
        initResolvers();
    }

    protected AbstractSignatureHandler(InputStream signatureDocStream, URI signatureDocBaseURI, String schemaLocations,
            String schemaImports) throws SignatureHandlerException {
        Utils.checkArgForNull(signatureDocStream, "signatureDocStream");
        try {
            if (signatureDocBaseURI == null)
                signatureDocBaseURI = new URI(NULL_URI);
        }
        catch (URIException e) {
            // this will never happen
        }
        Utils.checkArgForNull(signatureDocBaseURI, "signatureDocBaseURI");
        Utils.checkArgForCondition("signatureDocBaseURI", !signatureDocBaseURI.isAbsolute());
        try {
            uriResolverParameters_ = new ResolverParameters();
            uriResolverParameters_.baseURI = signatureDocBaseURI;
            initResolvers();
            // The whole stream is read into a byte array so the document can be parsed a second
            // time if the first attempt fails. Each attempt gets a fresh ByteArrayInputStream.
            byte[] tmp = Utils.readFromInputStream(signatureDocStream);
            // first try a validating parse, fall back to a non-validating one
            try {
                signatureDocOM_ = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(tmp),
                        uriResolverParameters_.baseURI, 0, schemaLocations, schemaImports);
                validated_ = true;
            }
            catch (Exception ex) {
                // The exception from the first attempt is dropped. validated_ records which of the
                // two parses produced signatureDocOM_.
                validated_ = false;
            }

            if (validated_ == false)
                signatureDocOM_ = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(tmp),
                        uriResolverParameters_.baseURI, 1, null, null);
        }
        catch (Exception e) {
            // A failure in reading the stream or in the second parse is wrapped in one
            // SignatureHandlerException.
            throw new SignatureHandlerException("SignatureHandler.02", e);
        }
    }

    /**
     * Builds an empty document for a new signature. Unlike the other two constructors, a null base
     * URI goes straight to the null check instead of being replaced, and validated_ keeps its
     * default false.
     */
    protected AbstractSignatureHandler(URI signatureDocBaseURI) throws SignatureHandlerException {
        Utils.checkArgForNull(signatureDocBaseURI, "signatureDocBaseURI");
        Utils.checkArgForCondition("signatureDocBaseURI", !signatureDocBaseURI.isAbsolute());
        uriResolverParameters_ = new ResolverParameters();
        uriResolverParameters_.baseURI = signatureDocBaseURI;
        initResolvers();
        try {
            signatureDocOM_ = DOMUtils.createDocumentFromScratch();
        }
        catch (Exception e) {
            throw new SignatureHandlerException("SignatureHandler.01", e);
        }
    }
}
