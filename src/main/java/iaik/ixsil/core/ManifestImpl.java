package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.lang.Object;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Manifest implementation used both for signing and for verifying.
 * A manifest holds a list of references that are stored as children
 * of the manifest DOM element.
 * Interface implementation.
 * 
 */
class ManifestImpl implements SignerManifest, VerifierManifest {

    /**
     * Returns the corresponding DOM element that represents this manifest.
     *
     * @return the corresponding DOM element that represents this manifest
     */
    public Element toElement() {
        // Returns a deep copy. Edits to the returned element do not reach this manifest's DOM or
        // its reference list.
        return (Element)manifestDOMElem_.cloneNode(true);
    }
    // end public Element toElement()

    /**
     * Removes a SignerReference from this manifest.
     * @param signerReference the SignerReference that is to be removed.
     * @return null if removal couldn't be done because this manifest has
     * already been added to a container or the reference is not part of this
     * manifest, otherwise the SignerReference that was removed.
     */
    public SignerReference removeReference(SignerReference signerReference) {
        Utils.checkArgForNull(signerReference, "signerReference");

        // Only ReferenceImpl instances are accepted. Any other SignerReference implementation
        // fails here with a ClassCastException.
        ReferenceImpl referenceImpl = (ReferenceImpl)signerReference;

        // Once this manifest is in a container its references are fixed. Removal is then refused
        // by returning null, not by throwing.
        if(addedToContainer_) {
            return null;
        }

        // A reference that was never added here, or was already removed, is refused the same way.
        if(!references_.contains(referenceImpl)) {
            return null;
        }

        // Only references with an Id were put into the set when added, so only those are taken out
        // again.
        if(referenceImpl.getId() != null) {
            referenceElemsWithID_.remove(referenceImpl.referenceDOMElem_);
        }        

        // inform the reference that it is no longer added to this container
        referenceImpl.addedToContainer_ = false;

        // remove from the DOM tree
        manifestDOMElem_.removeChild(referenceImpl.referenceDOMElem_);

        // remove from the list
        references_.remove(referenceImpl);

        return referenceImpl;
    }
    // end public SignerReference removeReference(SignerReference signerReference)

    public void computeDigestValues() throws ManifestException {
        // Declared outside the try so the catch can report which reference failed, counted from
        // one. A failure on references[2] is reported as 3.
        int i = 0; // need this in error case for exception argument        
        try {            
            // get the references
            ReferenceImpl[] references = (ReferenceImpl[])getSignerReferences();

            // for each reference
            for(i=0; i<references.length; i++) {                
                references[i].computeDigest();
            }
        }
        catch(Exception e) {            
            Object[] messageArgs = {new Integer(i+1)};
            throw new ManifestException("Manifest.05", messageArgs, e);
        }
    }
    // end public void computeDigestValues()

    /**
     * Adds a SignerReference to this manifest. A SignerReference can only
     * be added once. If the specified SignerReference was already added to
     * a container, or if this manifest was already added to a container,
     * adding will not succeed.
     * @param signerReference the SignerReference that is to be added.
     * @return the added SignerReference if adding succeeded, otherwise null.
     * @throws ManifestException if the URI of the reference is not set.
     */
    public SignerReference addReference(SignerReference signerReference) throws ManifestException {
        Utils.checkArgForNull(signerReference, "signerReference");

        ReferenceImpl referenceImpl = (ReferenceImpl)signerReference;

        if(addedToContainer_) {
            return null;
        }

        // A reference can belong to only one container at a time. Its flag is cleared again by
        // removeReference.
        if(referenceImpl.addedToContainer_) {
            return null;
        }

        // check if the URI is set correctly
        if(referenceImpl.getURI() == null) {
            throw new ManifestException("Manifest.04");
        }

        if(referenceImpl.getId() != null) {
            referenceElemsWithID_.add(referenceImpl.referenceDOMElem_);
        }

        // inform the reference that it is now added to this manifest
        referenceImpl.addedToContainer_ = true;

        // add to the DOM tree
        manifestDOMElem_.appendChild(referenceImpl.referenceDOMElem_);

        // add to the list
        references_.add(referenceImpl);

        return referenceImpl;
    }
    // end public SignerReference addReference(SignerReference signerReference)

    /**
     * Creates a new empty SignerReference, which can then be added to
     * this manifest.
     * @return the new SignerReference
     */
    public SignerReference createReference() {
        try {            
            // Created in the manifest's own document so it can later be appended here without
            // importing it.
            Element elem = 
                manifestDOMElem_.getOwnerDocument().createElementNS(
                    "http://www.w3.org/2000/09/xmldsig#",
                    IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                        "Reference"
                );
            
            // The new reference is not yet part of this manifest. It takes effect only after
            // addReference.
            return new ReferenceImpl(elem, uriResolverParameters_, true);
        }
        catch(ReferenceException e) {            
            // ReferenceException is checked but this method declares none, so it is rethrown as an
            // unchecked exception.
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
    }
    // end public SignerReference createReference()

    /**
     * Returns the references of this manifest.
     */
    public SignerReference[] getSignerReferences() {
        // The array's runtime type is ReferenceImpl[], which the cast in computeDigestValues
        // relies on. With no references an empty array is returned.
        Object[] objectReferences = references_.toArray();
        if(objectReferences == null) return null; // cannot happen

        ReferenceImpl[] referenceImpls = new ReferenceImpl[objectReferences.length];
        for(int i=0; i<referenceImpls.length; i++ ) {
            referenceImpls[i] = (ReferenceImpl)objectReferences[i];
        }

        return referenceImpls;
    }
    // end public SignerReference[] getSignerReferences()

    /**
     * Returns the references of this manifest, or null if there are none.
     */
    public VerifierReference[] getVerifierReferences() {
        // Unlike getSignerReferences, an empty manifest yields null here rather than an empty
        // array.
        if(references_.size() == 0) {
            return null;
        }

        VerifierReference[] references = new VerifierReference[references_.size()];
        for(int i=0; i<references_.size(); i++) {
            references[i] = (VerifierReference)references_.get(i);
        }
        return references;
    }
    // end public VerifierReference[] getVerifierReferences()

    /**
     * Gets the id of this manifest. It can be null.
     * @return the id of this manifest. It can be null.
     */
    public String getId() {
        // Reads the cached attribute node, so the value matches what setId or parsing last stored.
        return (idAttr_ == null)? null : idAttr_.getValue();
    }
    // end public String getId()

    /**
     * Sets the optional id string for this manifest. It is null by default.
     * @param id the new id of this manifest. Pass null to disable id.
     */
    public void setId(String id) {
        // change is not allowed once added to a container
        if(addedToContainer_) {
            // Changes made after adding to a container are ignored without notice.
            return;
        }

        DOMUtils.setAttribute(
            manifestDOMElem_, 
            IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, 
            "",
            "Id",
            id
        );

        // update variable for quick reference
        this.idAttr_ = 
            id == null? 
            null : 
            manifestDOMElem_.getAttributeNodeNS(
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                "Id"
            );
    }
    // end public void setId(String id)

    /**
     * Creates a new manifest object from the specified DOM element.
     *
     * @param   elem                    manifest dom element
     * @param   uriResolverParameters   parameters for URI resolution
     * @param   isCreate                if true a new manifest is created, otherwise the element is parsed
     *
     * @throws  ManifestException
     */
    protected ManifestImpl(Element elem, ResolverParameters uriResolverParameters, boolean isCreate) throws ManifestException {

        // Both branches keep the given element itself, not a copy, as this manifest's DOM.
        uriResolverParameters_ = uriResolverParameters;

        // create a new manifest
        if(isCreate) {
            // set the manifest element
            manifestDOMElem_ = elem;            
            
            // id
            idAttr_ = null;

            // no references yet
            references_ = new ArrayList();
            
            // no references with an id yet
            referenceElemsWithID_ = new HashSet(); 

            // not yet added to a container
            addedToContainer_ = false;
        }
        // parse existing manifest
        else {
            // set the manifest element
            manifestDOMElem_ = elem;

            // id
            idAttr_ = manifestDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
            
            // parse references
            
            // create array list for references
            references_ = new ArrayList();
            
            // at least 1 reference is required 
            int i=1; // need this in error case for exception argument
            Element referenceElem = null;
            try {
                // Positions count from 1. The first position without a Reference child ends the
                // loop, and a miss at position 1 means the manifest has none.
                while(true) {
                    referenceElem = DOMUtils.getChildElementByTagNameNS(
                        manifestDOMElem_,
                        "http://www.w3.org/2000/09/xmldsig#",
                        "Reference",
                        i
                    );
                    
                    // found reference
                    if(referenceElem != null) {
                        // Parsed with isCreate false, so the existing Reference element is read
                        // rather than built anew.
                        ReferenceImpl reference = new ReferenceImpl(referenceElem, uriResolverParameters_, false);
                        // Every parsed reference must carry a URI.
                        if(reference.getURI() == null) {
                            Object[] arguments = {new Integer(i)};
                            throw new ManifestException("Manifest.01");
                        }
                        references_.add(reference);
                    }
                    // didn't find reference
                    else {
                        // no errors, all references have been read
                        if(i != 1) {
                            break;
                        }
                        // no reference specified, but at least one is needed
                        else {
                            throw new ManifestException("Manifest.02");
                        }                        
                    }
                    
                    // keep going
                    i++;
                }
            }
            catch(Exception e) {
                // Every failure in the loop reaches the caller as Manifest.03 with the original
                // chained, including the Manifest.01 and Manifest.02 raised above.
                throw new ManifestException("Manifest.03", e);
            }            
        }
    }
    // end protected ManifestImpl(Element elem, ResolverParameters uriResolverParameters, boolean isCreate) throws ManifestException

    /** Parameters for URI resolution. */
    protected ResolverParameters uriResolverParameters_;

    /** Array list with the references. */
    protected List references_;

    /** Marks if the manifest was added to a container yet. */
    protected boolean addedToContainer_;

    /**
     * This is a set of the DOM elements of the references with an optional
     * Id. It is kept up to date upon adding and removing references.
     */
    protected Set referenceElemsWithID_;

    /** The id attribute of this manifest. */
    protected Attr idAttr_;

    /** The DOM element that this manifest represents. */
    protected Element manifestDOMElem_;
}
